/*
 * Builds a repository whose system folder holds copies of the shipped root and file item types
 * plus a card item type given inline. It then writes two .card.xml items that differ only in the
 * element under their sc:item root. The item holding card gets the card type; the one holding note
 * ends with the file type. The file extension alone therefore does not select the card type.
 */
package com.velvevo.m.bdp.module.identif.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An item type identified by the element under its sc:item root: an item holding that element,
 * without namespace, gets the type; one holding another element does not.
 */
class HModuleIdentifItemTest {

  /**
   * The bdp element sends identification to the module coded identif, an HModuleIdentifItemLoader
   * set with the local name card and the extension card.xml.
   */
  static final String CARD_SS = "<itemType><bdp classSignature='card'><identification codeModule='identif'/></bdp>"
      + "<module type='com.velvevo.m.bdp.module.identif.xml.HModuleIdentifItemLoader' code='identif' localName='card' fileExt='card.xml'/>"
      + "</itemType>";

  @TempDir
  Path fDir;

  @Test
  void itemsAreIdentifiedByTheElementUnderTheirRoot() throws Exception {
    Path vSystem = Files.createDirectories(fDir.resolve("system"));
    // The system folder is new and gets only these two copies plus card.ss.xml, so the repository
    // knows three item types: root, file and card.
    for (String vName : new String[] { "root.ss.xml", "file.ss.xml" }) Files.copy(Path.of("src/main/webapp/WEB-INF/repos/system", vName), vSystem.resolve(vName));
    Files.writeString(vSystem.resolve("card.ss.xml"), CARD_SS);
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), vSystem.toFile(), false, true, true);
    vProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    String[][] vItems = { { "/a.card.xml", "card" }, { "/b.card.xml", "note" } };
    for (String[] vItem : vItems) {
      // The child element has no prefix and the root declares no default namespace, so the child
      // is in no namespace.
      String vXml = "<sc:item xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><" + vItem[1] + "/></sc:item>";
      SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vItem[0]), new ByteArrayInputStream(vXml.getBytes(StandardCharsets.UTF_8)));
    }
    assertEquals("/~system/card.ss.xml", vWsp.hGetItem("/a.card.xml", null).hGetItemType().getUri());
    // b.card.xml has the card.xml extension but the wrong element, so it gets the file type.
    assertEquals("/~system/file.ss.xml", vWsp.hGetItem("/b.card.xml", null).hGetItemType().getUri());
  }
}
