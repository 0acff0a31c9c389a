package com.velvevo.m.bdp.module.mut;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.StreamHandler;

import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A mutation module declared in an item type brings an item of an older version up to date: each
 * version step runs its xsl, and the item is stamped with the version reached.
 */
class ModuleMutationTest {

  static final String DOC_SS = "<itemType><bdp classSignature='doc'><identification codeModule='identif'/></bdp>"
      + "<module type='com.velvevo.m.bdp.module.identif.HModuleIdentifLoaderBase' code='identif' nomFichier='.*\\.doc\\.xml' certittudeResultat='2'/>"
      + "<module type='com.velvevo.m.bdp.module.mut.ModuleMutationLoader' code='mut' xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><versionUpdates>"
      + "<versionUpdate fromV='0'><xslMutation sc:refUri='/~system/title.xsl'/></versionUpdate>"
      + "<versionUpdate fromV='1' toV='3'><xslMutation sc:refUri='/~system/para.xsl'/></versionUpdate>"
      + "</versionUpdates></module></itemType>";

  static String xsl(String pFrom, String pTo) {
    return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
        + "<xsl:template match='" + pFrom + "'><" + pTo + "><xsl:apply-templates/></" + pTo + "></xsl:template></xsl:stylesheet>";
  }

  @TempDir
  Path fDir;

  @Test
  void oldItemIsRewrittenStepByStepToTheLastVersion() throws Exception {
    Path vSystem = Files.createDirectories(fDir.resolve("system"));
    for (String vName : new String[] { "root.ss.xml", "file.ss.xml" }) Files.copy(Path.of("src/main/webapp/WEB-INF/repos/system", vName), vSystem.resolve(vName));
    Files.writeString(vSystem.resolve("doc.ss.xml"), DOC_SS);
    Files.writeString(vSystem.resolve("title.xsl"), xsl("titre", "title"));
    Files.writeString(vSystem.resolve("para.xsl"), xsl("p", "para"));
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), vSystem.toFile(), false, true, true);
    vProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);

    IHItemType vType = vWsp.hGetItemType("/~system/doc.ss.xml");
    IMutationModule vMut = (IMutationModule) vType.hGetModule("mut");
    StreamHandler vStream = new StreamHandler(new ByteArrayInputStream("<doc><titre>T</titre><p>x</p></doc>".getBytes(StandardCharsets.UTF_8)), DOMCanonizer.ECanonizerMode.normal);
    vMut.mutateStream(vType.hGetModuleIdentif(), "/a.doc.xml", vStream, vWsp);
    String vResult = new String(vStream.getLastInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals("<doc version=\"3\"><title>T</title><para>x</para></doc>", vResult.replaceFirst("^<\\?xml[^>]*\\?>\\s*", "").trim());
  }
}
