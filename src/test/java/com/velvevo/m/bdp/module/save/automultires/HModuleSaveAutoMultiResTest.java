/*
 * Builds a file repository under a JUnit temporary folder whose system folder holds root.ss.xml
 * and file.ss.xml copied from the webapp plus res.ss.xml written from RES_SS. It then creates
 * workspace "w" and writes a first content to /docs/a.res through the source streams. Next it
 * calls the item type's "save" module directly with a second content. The assertions read the disk
 * under the workspace's sources folder and ask the workspace for the item type again, so they
 * check both the layout after saving and the identification that follows it.
 */
package com.velvevo.m.bdp.module.save.automultires;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.module.save.HStreamHandler;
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
 * The save module of an item type declared in the repository's system folder: saving a file item
 * turns it into a folder item whose main resource is the file named after the item.
 */
class HModuleSaveAutoMultiResTest {

  /**
   * Identification matches names against the pattern .*\.res with certainty 2, so /docs/a.res gets
   * this type. The bdp element's identification codeModule must equal the identif module's code,
   * and "save" is the code looked up by hGetModule below.
   */
  static final String RES_SS = "<itemType><bdp classSignature='res'><identification codeModule='identif'/></bdp>"
      + "<module type='com.velvevo.m.bdp.module.identif.HModuleIdentifLoaderBase' code='identif' nomFichier='.*\\.res' certittudeResultat='2'/>"
      + "<module type='com.velvevo.m.bdp.module.save.automultires.HModuleSaveAutoMultiResLoader' code='save'/>"
      + "</itemType>";

  /**
   * JUnit creates this folder for each test and removes it afterwards; the system, repository,
   * resource and workspace folders all live under it.
   */
  @TempDir
  Path fDir;

  @Test
  void aSavedFileItemBecomesAFolderItem() throws Exception {
    Path vSystem = Files.createDirectories(fDir.resolve("system"));
    // The source path is relative, so the test must run with the project root as its working
    // directory.
    for (String vName : new String[] { "root.ss.xml", "file.ss.xml" }) Files.copy(Path.of("src/main/webapp/WEB-INF/repos/system", vName), vSystem.resolve(vName));
    Files.writeString(vSystem.resolve("res.ss.xml"), RES_SS);
    FsWspProvider vProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    // The resource manager is initialised before the repository because wInitRepository receives
    // it.
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(vProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), vSystem.toFile(), false, true, true);
    vProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    // Resolves the node for /docs/a.res from the workspace root "" and writes "first" there, so
    // the item exists as a plain file before the save.
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), "/docs/a.res"), new ByteArrayInputStream("first".getBytes(StandardCharsets.UTF_8)));

    IHItem vItem = vWsp.hGetItem("/docs/a.res", null);
    // The cast holds only because RES_SS declares the automultires loader under the code "save".
    HModuleSaveAutoMultiRes vSave = (HModuleSaveAutoMultiRes) vItem.hGetItemType().hGetModule("save");
    vSave.hSaveItem(vWsp.hGetItemDef("/docs/a.res", null), null, new HStreamHandler(new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8))), "u", -1, null);

    // The item's folder lies at wsps/<workspace>/sources/<refUri>, here wsps/w/sources/docs/a.res.
    Path vFolder = fDir.resolve("wsps/w/sources/docs/a.res");
    assertTrue(Files.isDirectory(vFolder));
    // The inner file a.res, named after the item, holds the saved "second" and not the first
    // content.
    assertEquals("second", Files.readString(vFolder.resolve("a.res")));
    // The item is read again after the save, and identification still picks res.ss.xml now that it
    // is a folder.
    assertEquals("/~system/res.ss.xml", vWsp.hGetItem("/docs/a.res", null).hGetItemType().getUri());
  }
}
