package com.velvevo.m.bdp.module.validxml;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * An item type whose save module runs the validxml module: its DTD is an item of the system folder;
 * an item that breaks it is saved with the parser's errors, a valid one
 * without, and an item with no XML declaration gets the declared control's warning.
 */
class HModuleValidXmlTest {

  static final String DOC_SS = "<itemType><bdp classSignature='doc'><identification codeModule='identif'/><enregistrement codeModule='save'/></bdp>"
      + "<module type='com.velvevo.m.bdp.module.identif.HModuleIdentifLoaderBase' code='identif' nomFichier='.*\\.doc\\.xml' certittudeResultat='2'/>"
      + "<module type='com.velvevo.m.bdp.module.validxml.HModuleValidXmlLoader' code='valid'>"
      + "<dtd tagRacine='doc'><ressource espace='~system' code='doc.dtd'/></dtd>"
      + "<declarationXml><aucuneDeclaration/><alerte code='nodecl' message='Pas de declaration XML.'/></declarationXml></module>"
      + "<module type='com.velvevo.m.bdp.module.save.HModuleSaveLoader' code='save'><genItem codeModule='valid'/></module>"
      + "</itemType>";

  @TempDir
  Path fDir;

  static List<String> problems(IHItem pItem) throws Exception {
    List<String> vCodes = new ArrayList<>();
    for (Iterator<?> vIt = pItem.hGetContentProblems(); vIt != null && vIt.hasNext();) vCodes.add(((IHProblem) vIt.next()).hGetCode());
    return vCodes;
  }

  @Test
  void itemsAreValidatedAgainstTheDtdWhenSaved() throws Exception {
    Path vSystem = Files.createDirectories(fDir.resolve("system"));
    for (String vName : new String[] { "root.ss.xml", "file.ss.xml" }) Files.copy(Path.of("src/main/webapp/WEB-INF/repos/system", vName), vSystem.resolve(vName));
    Files.writeString(vSystem.resolve("doc.ss.xml"), DOC_SS);
    Files.writeString(vSystem.resolve("doc.dtd"), "<!ELEMENT doc (title)><!ELEMENT title (#PCDATA)>");
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), vSystem.toFile(), false, true, true);
    vProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    for (String[] vDoc : new String[][] { { "/a.doc.xml", "<?xml version='1.0'?><doc><title>A</title></doc>" }, { "/b.doc.xml", "<?xml version='1.0'?><doc><para/></doc>" }, { "/c.doc.xml", "<doc><title>C</title></doc>" } }) {
      SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vDoc[0]), new ByteArrayInputStream(vDoc[1].getBytes(StandardCharsets.UTF_8)));
    }

    List<String> vGood = problems(vWsp.hGetItem("/a.doc.xml", null));
    assertTrue(vGood.isEmpty(), vGood.toString());
    List<String> vBad = problems(vWsp.hGetItem("/b.doc.xml", null));
    assertFalse(vBad.isEmpty());
    assertTrue(vBad.stream().noneMatch("nodecl"::equals), vBad.toString());
    List<String> vNoDecl = problems(vWsp.hGetItem("/c.doc.xml", null));
    assertTrue(vNoDecl.contains("nodecl"), vNoDecl.toString());
  }
}
