/*
 * Writes a doc item type with a mutation module, and the three XSL sheets it uses, into a fresh
 * system folder, then calls the module directly. For the whole item, version updates chain: from 0
 * the title sheet runs, then from 1 the para sheet runs and jumps to 3. Resources whose uri
 * matches .*meta\.xml have their own chain, gated by a metadata identification loader, which runs
 * the author sheet from version 0. xInit rebuilds the repository before each test and stores the
 * workspace and the mutation module in fields both tests use.
 */
package com.velvevo.m.bdp.module.mut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.module.save.StreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A mutation module declared in an item type brings an item (or a resource of it) of an older
 * version up to date: each version step runs its xsl, and the result is stamped with the version
 * reached.
 */
class ModuleMutationTest {

  /**
   * The step from 0 has no toV; the first test shows it ends at 1, because the 1-to-3 step then
   * also runs. An unversioned doc thus goes 0 to 1 through title.xsl and 1 to 3 through para.xsl,
   * ending at version 3.
   */
  static final String DOC_SS = "<itemType><bdp classSignature='doc'><identification codeModule='identif'/></bdp>"
      + "<module type='com.velvevo.m.bdp.module.identif.HModuleIdentifLoaderBase' code='identif' nomFichier='.*\\.doc\\.xml' certittudeResultat='2'/>"
      + "<module type='com.velvevo.m.bdp.module.mut.ModuleMutationLoader' code='mut' xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><versionUpdates>"
      + "<versionUpdate fromV='0'><xslMutation sc:refUri='/~system/title.xsl'/></versionUpdate>"
      + "<versionUpdate fromV='1' toV='3'><xslMutation sc:refUri='/~system/para.xsl'/></versionUpdate>"
      + "</versionUpdates><versionUpdates uriResPattern='.*meta\\.xml'>"
      + "<resIdentif type='com.velvevo.m.bdp.module.mut.identif.ModuleMutIdentifMetaLoader' localNameRoot='filemeta' localName='author' namespace='urn:m'/>"
      + "<versionUpdate fromV='0'><xslMutation sc:refUri='/~system/author.xsl'/></versionUpdate>"
      + "</versionUpdates></module></itemType>";

  /**
   * Returns an identity stylesheet that copies every node and attribute, except that elements
   * matching pFrom are renamed to pTo, with their content processed the same way. For example,
   * xsl("p", "para") turns <p>x</p> into <para>x</para>. pFrom is an XSLT match pattern, so a
   * prefixed name needs its prefix declared in the sheet.
   */
  static String xsl(String pFrom, String pTo) {
    return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
        + "<xsl:template match='" + pFrom + "'><" + pTo + "><xsl:apply-templates/></" + pTo + "></xsl:template></xsl:stylesheet>";
  }

  @TempDir
  Path fDir;

  IHWorkspace fWsp;
  /**
   * The module is found in the doc type by its code mut; the cast requires it to implement
   * IMutationModule.
   */
  IMutationModule fMut;

  @BeforeEach
  void xInit() throws Exception {
    Path vSystem = Files.createDirectories(fDir.resolve("system"));
    for (String vName : new String[] { "root.ss.xml", "file.ss.xml" }) Files.copy(Path.of("src/main/webapp/WEB-INF/repos/system", vName), vSystem.resolve(vName));
    Files.writeString(vSystem.resolve("doc.ss.xml"), DOC_SS);
    Files.writeString(vSystem.resolve("title.xsl"), xsl("titre", "title"));
    Files.writeString(vSystem.resolve("para.xsl"), xsl("p", "para"));
    // The replace declares xmlns:m='urn:m' on the stylesheet element, so m:author in the match and
    // m:creator in the output resolve to the namespace the resIdentif names.
    Files.writeString(vSystem.resolve("author.xsl"), xsl("m:author", "m:creator").replace("version='1.0'", "version='1.0' xmlns:m='urn:m'"));
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), vSystem.toFile(), false, true, true);
    vProvider.createWsp("w", null, null);
    fWsp = vRepos.getWsp("w", true);
    fMut = (IMutationModule) fWsp.hGetItemType("/~system/doc.ss.xml").hGetModule("mut");
  }

  @Test
  void oldItemIsRewrittenStepByStepToTheLastVersion() throws Exception {
    // The input doc carries no version attribute, and the result shows both steps applied, so the
    // mutation starts at version 0.
    StreamHandler vStream = new StreamHandler(new ByteArrayInputStream("<doc><titre>T</titre><p>x</p></doc>".getBytes(StandardCharsets.UTF_8)), DOMCanonizer.ECanonizerMode.normal);
    // Takes the identification module of the doc type and the item uri; the stream handler then
    // holds the mutated result.
    fMut.mutateStream(fWsp.hGetItemType("/~system/doc.ss.xml").hGetModuleIdentif(), "/a.doc.xml", vStream, fWsp);
    String vResult = new String(vStream.getLastInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Any XML declaration written in front is stripped before comparing. The expected root shows
    // both renames and the version attribute stamped with 3.
    assertEquals("<doc version=\"3\"><title>T</title><para>x</para></doc>", vResult.replaceFirst("^<\\?xml[^>]*\\?>\\s*", "").trim());
  }

  /** Only a resource identified as file metadata holding the awaited element is rewritten. */
  @Test
  void metadataResourceIsRewritten() throws Exception {
    String vMeta = "<fm:filemeta xmlns:fm='http://www.utc.fr/ics/scenari/v3/filemeta' xmlns:m='urn:m'><m:author>A</m:author></fm:filemeta>";
    String vOther = "<fm:filemeta xmlns:fm='http://www.utc.fr/ics/scenari/v3/filemeta'><title>A</title></fm:filemeta>";
    ISrcNode vRoot = fWsp.findNodeByUri("");
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vRoot, "/a.meta.xml"), new ByteArrayInputStream(vMeta.getBytes(StandardCharsets.UTF_8)));
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vRoot, "/b.meta.xml"), new ByteArrayInputStream(vOther.getBytes(StandardCharsets.UTF_8)));
    // a.meta.xml matches the resource pattern, and its filemeta root holds m:author in urn:m, so
    // author.xsl runs once and the result is stamped with version 1.
    StreamHandler vStream = fMut.mutateRes("/a.meta.xml", SrcFeatureIds.findNodeByRefUri(vRoot, "/a.meta.xml"), fWsp);
    String vResult = new String(vStream.getLastInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(vResult.contains("<m:creator>A</m:creator>") && vResult.contains("version=\"1\""), vResult);
    // b.meta.xml also matches the uri pattern, but its root holds a title in no namespace instead
    // of m:author, so it is not identified and isMutated stays false.
    StreamHandler vUnchanged = fMut.mutateRes("/b.meta.xml", SrcFeatureIds.findNodeByRefUri(vRoot, "/b.meta.xml"), fWsp);
    assertFalse(vUnchanged.isMutated());
  }
}
