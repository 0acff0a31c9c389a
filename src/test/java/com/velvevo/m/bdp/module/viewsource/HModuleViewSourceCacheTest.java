/*
 * Sets up a temporary repository whose system folder adds zip.ss.xml, writes /docs/a.zip, and
 * fetches that item type's "view" module. It calls hGetSourceServer repeatedly, each time with an
 * item definition fetched anew. Identity assertions then check caching: the same server object
 * comes back while the content is unchanged, and a different one after the content is rewritten,
 * which is itself then returned again.
 */
package com.velvevo.m.bdp.module.viewsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.module.viewdeflatedzip.HModuleViewDeflatedZip;
import com.velvevo.src.ISrcServer;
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
 * A view module declared by an item type of the repository's system folder: the source it builds
 * for an item is kept while the item stays the same, and dropped when the item is saved again.
 */
class HModuleViewSourceCacheTest {

  /**
   * Identification matches .*\.zip with certainty 2, and the view module is registered under the
   * code "view" that the test looks up.
   */
  static final String ZIP_SS = "<itemType><bdp classSignature='zip'><identification codeModule='identif'/></bdp>"
      + "<module type='com.velvevo.m.bdp.module.identif.HModuleIdentifLoaderBase' code='identif' nomFichier='.*\\.zip' certittudeResultat='2'/>"
      + "<module type='com.velvevo.m.bdp.module.viewdeflatedzip.HModuleViewDeflatedZipLoader' code='view' zipName='raw.zip' contentFolderName='content'/>"
      + "</itemType>";

  @TempDir
  Path fDir;

  /**
   * Resolves the node from the workspace root "" by refUri and replaces its content with the UTF-8
   * bytes. The same call both creates and overwrites the item.
   */
  static void write(IHWorkspace pWsp, String pRefUri, String pContent) throws Exception {
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(pWsp.findNodeByUri(""), pRefUri), new ByteArrayInputStream(pContent.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  void theSourceOfAnItemIsKeptUntilTheItemChanges() throws Exception {
    Path vSystem = Files.createDirectories(fDir.resolve("system"));
    // The relative source path requires the project root as the working directory.
    for (String vName : new String[] { "root.ss.xml", "file.ss.xml" }) Files.copy(Path.of("src/main/webapp/WEB-INF/repos/system", vName), vSystem.resolve(vName));
    Files.writeString(vSystem.resolve("zip.ss.xml"), ZIP_SS);
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), vSystem.toFile(), false, true, true);
    vProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    write(vWsp, "/docs/a.zip", "first");

    // The "view" module exists only on zip.ss.xml, so this check guards the cast on the next line.
    assertEquals("/~system/zip.ss.xml", vWsp.hGetItem("/docs/a.zip", null).hGetItemType().getUri());
    HModuleViewDeflatedZip vModule = (HModuleViewDeflatedZip) vWsp.hGetItem("/docs/a.zip", null).hGetItemType().hGetModule("view");
    // hGetItemDefVers is called afresh for each request, so sameness comes from the module's cache
    // and not from passing one definition object.
    ISrcServer vFirst = vModule.hGetSourceServer(vWsp.hGetItemDefVers("docs", "a.zip", null), false);
    assertSame(vFirst, vModule.hGetSourceServer(vWsp.hGetItemDefVers("docs", "a.zip", null), false));

    // Rewriting the content changes the item, and the test expects that to drop the cached source.
    write(vWsp, "/docs/a.zip", "second");
    ISrcServer vSecond = vModule.hGetSourceServer(vWsp.hGetItemDefVers("docs", "a.zip", null), false);
    // A new server after the change.
    assertNotSame(vFirst, vSecond);
    // The new server is cached in turn.
    assertSame(vSecond, vModule.hGetSourceServer(vWsp.hGetItemDefVers("docs", "a.zip", null), false));
  }
}
