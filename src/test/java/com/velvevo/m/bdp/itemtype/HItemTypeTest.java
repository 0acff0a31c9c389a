package com.velvevo.m.bdp.itemtype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.base.HItem;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * An item type loaded from a repository, as the Oracle repository builds it (no workspace): its
 * parents are the repository's types with their own parents, and it compiles from the content the
 * repository gives.
 */
class HItemTypeTest {

  /**
   * Types keyed by their URI, the lookup behind the proxy's hGetItemType.
   */
  Map<String, HItemType> fTypes = new HashMap<>();
  /**
   * Type content keyed by URI; read only when a type compiles.
   */
  Map<String, String> fContents = new HashMap<>();

  /**
   * Any other repository method throws UnsupportedOperationException, so an unexpected call from
   * HItemType fails the test.
   */
  IHRepository fRepos = (IHRepository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IHRepository.class }, (pProxy, pMethod, pArgs) -> {
    if (pMethod.getName().equals("hGetItemType")) return fTypes.get(pArgs[0]);
    if (!pMethod.getName().equals("hGetContentAccess")) throw new UnsupportedOperationException(pMethod.getName());
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IHContentAccess.class }, (pProxy2, pMethod2, pArgs2) -> {
      if (!pMethod2.getName().equals("hReadStream")) throw new UnsupportedOperationException(pMethod2.getName());
      // A new stream of the stored UTF-8 text on each read, looked up by the item def's URI.
      return new ByteArrayInputStream(fContents.get(((IHItemDef) pArgs2[0]).getUri()).getBytes(StandardCharsets.UTF_8));
    });
  });

  /** A valid type of the repository, with its parent if any. */
  HItemType type(String pUri, String pUriParent, String pContent) throws Exception {
    HItem vItem = new HItem(null, pUri);
    vItem.fStatus = 1;
    // The parent link is the Ref attribute system/parent, pointing at the parent's URI.
    if (pUriParent != null) vItem.hAddAttr("Ref", "system", "parent").setRefUri(pUriParent);
    HItemType vType = new HItemType(fRepos, vItem);
    fTypes.put(pUri, vType);
    fContents.put(pUri, pContent);
    return vType;
  }

  @Test
  void derivedFromTheParentsOfItsParent() throws Exception {
    type("/t/base.ss.xml", null, null);
    type("/t/mid.ss.xml", "/t/base.ss.xml", null);
    HItemType vLeaf = type("/t/leaf.ss.xml", "/t/mid.ss.xml", null);
    assertTrue(vLeaf.hIsDerivedFrom("/t/mid.ss.xml"));
    assertTrue(vLeaf.hIsDerivedFrom("/t/base.ss.xml"));
    // The chain leaf, mid, base gives three entries.
    assertEquals(3, vLeaf.hGetItemTypeParents().size());
  }

  @Test
  void compilesFromTheRepositoryContent() throws Exception {
    HItemType vType = type("/t/doc.ss.xml", null, "<itemType><bdp classSignature='doc' contentStatus='folder'/></itemType>");
    assertEquals(1, vType.hGetCompilStatus());
    assertEquals("doc", vType.hGetItemTypeSignature());
    // contentStatus='folder' reads back as 2.
    assertEquals(2, vType.hGetContentStatus());
  }

  @Test
  void compilesWithTheDefinitionOfItsParent() throws Exception {
    type("/t/base.ss.xml", null, "<itemType><bdp classSignature='base'/></itemType>");
    // No parent attribute here: the parent comes only from ssParent in the content, and the
    // signature base is inherited from it.
    HItemType vType = type("/t/sub.ss.xml", null, "<itemType xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><ssParent sc:refUri='/t/base.ss.xml'/></itemType>");
    assertEquals(1, vType.hGetCompilStatus());
    assertEquals("base", vType.hGetItemTypeSignature());
  }
}
