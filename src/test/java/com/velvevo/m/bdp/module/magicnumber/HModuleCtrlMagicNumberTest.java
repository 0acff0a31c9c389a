/*
 * Builds repositories whose system folder holds the shipped root and file types plus two binary
 * item types made by type(). One type is identified by a .pdf name and has a magic-number control;
 * the other is identified by a .scan name and has an antivirus control. In both types the save
 * module's genItem names the module coded ctrl, so writing a source runs that control. The first
 * test reads the problems each pdf item got; the second expects the write itself to throw.
 */
package com.velvevo.m.bdp.module.magicnumber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHProblem;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Item types whose save module runs the content controls of the newer generation (magic number,
 * antivirus), declared by their loaders in the item type.
 */
class HModuleCtrlMagicNumberTest {

  /**
   * Builds the XML of an item type whose identification module matches file names against
   * pPattern; pCtrl is spliced in as the module coded ctrl that the save module's genItem points
   * to. pPattern is a regex: the Java literal ".*\\.pdf" becomes .*\.pdf in the XML.
   */
  static String type(String pPattern, String pCtrl) {
    return "<itemType><bdp classSignature='bin'><identification codeModule='identif'/><enregistrement codeModule='save'/></bdp>"
        + "<module type='com.velvevo.m.bdp.module.identif.HModuleIdentifLoaderBase' code='identif' nomFichier='" + pPattern + "' certittudeResultat='2'/>"
        + pCtrl + "<module type='com.velvevo.m.bdp.module.save.HModuleSaveLoader' code='save'><genItem codeModule='ctrl'/></module></itemType>";
  }

  @TempDir
  Path fDir;

  /**
   * pFiles holds pairs of uri and content; an odd count ends in ArrayIndexOutOfBoundsException on
   * the last uri. Only one call per test works, because Files.copy throws
   * FileAlreadyExistsException if the system files are already there.
   */
  IHWorkspace xWsp(String... pFiles) throws Exception {
    Path vSystem = Files.createDirectories(fDir.resolve("system"));
    for (String vName : new String[] { "root.ss.xml", "file.ss.xml" }) Files.copy(Path.of("src/main/webapp/WEB-INF/repos/system", vName), vSystem.resolve(vName));
    Files.writeString(vSystem.resolve("pdf.ss.xml"), type(".*\\.pdf", "<module type='com.velvevo.m.bdp.module.magicnumber.HModuleCtrlMagicNumberLoader' code='ctrl' conditions='25504446 | 504B0304'/>"));
    Files.writeString(vSystem.resolve("scan.ss.xml"), type(".*\\.scan", "<module type='com.velvevo.m.bdp.module.antivirus.HModuleCtrlAntivirusLoader' code='ctrl' failedIfNoSvc='true'/>"));
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), vSystem.toFile(), false, true, true);
    vProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    for (int i = 0; i < pFiles.length; i += 2) {
      // ISO-8859-1 maps each char below 256 to one byte unchanged, so escapes such as \003 and
      // \004 reach the source as those exact bytes.
      SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), pFiles[i]), new ByteArrayInputStream(pFiles[i + 1].getBytes(StandardCharsets.ISO_8859_1)));
    }
    return vWsp;
  }

  static List<String> problems(IHItem pItem) throws Exception {
    List<String> vCodes = new ArrayList<>();
    // A null iterator counts as no problems.
    for (Iterator<?> vIt = pItem.hGetContentProblems(); vIt != null && vIt.hasNext();) vCodes.add(((IHProblem) vIt.next()).hGetCode());
    return vCodes;
  }

  @Test
  void contentNotMatchingTheMagicNumberOfItsTypeIsAnError() throws Exception {
    // The assertions below show the first two contents accepted and the third refused.
    IHWorkspace vWsp = xWsp("/a.pdf", "%PDF-1.4 ...", "/b.pdf", "PK\003\004zip", "/c.pdf", "<html/>");
    // The .pdf name pattern gives a.pdf the pdf type rather than the file type.
    assertEquals("/~system/pdf.ss.xml", vWsp.hGetItem("/a.pdf", null).hGetItemType().getUri());
    assertEquals(List.of(), problems(vWsp.hGetItem("/a.pdf", null)));
    assertEquals(List.of(), problems(vWsp.hGetItem("/b.pdf", null)));
    assertEquals(List.of("system.unsatisfiedMagicNumber"), problems(vWsp.hGetItem("/c.pdf", null)));
  }

  @Test
  void antivirusControlWithoutItsServiceRefusesTheItem() throws Exception {
    // The repository has no universe, so no antivirus service: the save of the content fails.
    Exception vE = assertThrows(Exception.class, () -> xWsp("/a.scan", "data"));
    // The message is only checked for the missing 'antivirusCtrl', so the rest of it can vary.
    assertTrue(vE.getMessage().contains("'antivirusCtrl' not found"), vE.getMessage());
  }
}
