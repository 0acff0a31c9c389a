/*
 * Exercises the file-system workspace provider on a temporary root folder. The first test creates
 * two workspaces and checks their folders, metadata and listener events. It then checks that a
 * second provider built on the same folder reads the same list and titles, and deletes one
 * workspace. The second test moves a workspace's sources to another folder and checks that the
 * files and metadata move with them.
 */
package eu.velvevo.wspfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.WspDefEvent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;

/**
 * Workspaces of the file-system provider: created with their folders and metadata, listed, read
 * back from the list file by a new provider, and deleted with their listeners told first.
 */
class FsWspProviderTest {

  @TempDir
  Path fDir;

  /**
   * Codes in the provider's iteration order, which the asserts expect to be creation order.
   */
  static List<String> codes(FsWspProvider pProvider) {
    List<String> vCodes = new ArrayList<>();
    for (IWspDefinition vDef : pProvider) vCodes.add(vDef.getWspCode());
    return vCodes;
  }

  @Test
  void createListReloadDelete() throws Exception {
    FsWspProvider vProvider = new FsWspProvider(fDir.toFile());
    List<String> vEvents = new ArrayList<>();
    // Listeners are added with order 5 before order 0; the event list shows they are called in
    // ascending order, not in registration order.
    vProvider.addWspDefListener((pEvent, pOrder) -> vEvents.add(pOrder + ":" + pEvent), 5);
    vProvider.addWspDefListener((pEvent, pOrder) -> vEvents.add(pOrder + ":" + pEvent), 0);

    byte[] vMeta = "<wspType key='doc' title='Docs' version='1.0'/>".getBytes(StandardCharsets.UTF_8);
    // The title contains '<' to check that it survives being written to the list file and read
    // back on reload.
    vProvider.createWsp("alpha", Map.of("title", "Alpha <1>"), new ByteArrayInputStream(vMeta));
    // Un corps vide ne donne pas de métadonnées.
    vProvider.createWsp("beta", null, new ByteArrayInputStream(new byte[0]));
    assertFalse(Files.exists(fDir.resolve("beta/sources/.wspmeta")));
    assertEquals(List.of("alpha", "beta"), codes(vProvider));
    // Each workspace gets sources and ~gen folders. In the events below, alpha, created with a
    // title, is first reported as propertiesUpdated, while beta, created without properties, is
    // reported only as created.
    assertTrue(Files.isDirectory(fDir.resolve("alpha/sources")) && Files.isDirectory(fDir.resolve("alpha/~gen")));
    // Les listeners sont prévenus par ordre croissant.
    assertEquals(List.of("0:propertiesUpdated alpha", "5:propertiesUpdated alpha", "0:created alpha", "5:created alpha", "0:created beta", "5:created beta"), vEvents);

    // Les métadonnées écrites à la création se relisent par la définition.
    IWspDefinition vAlpha = vProvider.getWspDefinition("alpha");
    List<String> vKeys = new ArrayList<>();
    // Collects the local name and key attribute of each element the metadata stream yields; only
    // the root wspType element is expected.
    vAlpha.readWspMeta(new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        vKeys.add(pLocalName + "=" + pAtts.getValue("key"));
        return true;
      }
    });
    assertEquals(List.of("wspType=doc"), vKeys);

    // Creating a code that already exists, or an empty code, throws.
    assertThrows(Exception.class, () -> vProvider.createWsp("alpha", null, null));
    assertThrows(Exception.class, () -> vProvider.createWsp("", null, null));

    // Un nouveau fournisseur relit la liste, titres compris.
    FsWspProvider vReloaded = new FsWspProvider(fDir.toFile());
    assertEquals(List.of("alpha", "beta"), codes(vReloaded));
    assertEquals("Alpha <1>", vReloaded.getWspDefinition("alpha").getWspTitle());
    // beta was created without properties, so it has no title.
    assertNull(vReloaded.getWspDefinition("beta").getWspTitle());

    vEvents.clear();
    // Deleting through the definition notifies the listeners in the same ascending order and
    // removes the sources folder. It also drops the code from the list, while ~gen stays in place.
    vProvider.getWspDefinition("alpha").deleteWsp(Map.of("deleteContent", "true"));
    assertEquals(List.of("0:deleted alpha", "5:deleted alpha"), vEvents);
    assertEquals(List.of("beta"), codes(vProvider));
    assertFalse(Files.exists(fDir.resolve("alpha/sources")));
    assertTrue(Files.isDirectory(fDir.resolve("alpha/~gen")));
    assertEquals(List.of("beta"), codes(new FsWspProvider(fDir.toFile())));
    // Deleting the already removed code again throws.
    assertThrows(Exception.class, () -> vProvider.deleteWsp("alpha", false, false));
  }

  @Test
  void changedPathsTakeTheSourcesAlong() throws Exception {
    FsWspProvider vProvider = new FsWspProvider(fDir.toFile());
    vProvider.createWsp("alpha", null, new ByteArrayInputStream("<wspType key='doc'/>".getBytes(StandardCharsets.UTF_8)));
    Files.writeString(fDir.resolve("alpha/sources/a.txt"), "a");
    // Moving the sources to "moved" carries the files and .wspmeta there; ~gen stays under the
    // workspace's original folder.
    vProvider.hChangePaths("alpha", fDir.resolve("moved").toString(), null);
    assertEquals("a", Files.readString(fDir.resolve("moved/a.txt")));
    assertTrue(Files.exists(fDir.resolve("moved/.wspmeta")));
    assertTrue(Files.isDirectory(fDir.resolve("alpha/~gen")));
  }
}
