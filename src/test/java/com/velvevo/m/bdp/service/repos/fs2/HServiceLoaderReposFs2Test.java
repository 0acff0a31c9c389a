/*
 * Builds a WUnivers named "test" from an inline XML service declaration by handing it to the
 * loader registered for HServiceLoaderReposFs2 and parsing it with SAX. The tests then fetch the
 * "repos" service, create a workspace through its repository and check what appears on disk. An
 * optional document source gives the loader a place from which relative folders are resolved.
 */
package com.velvevo.m.bdp.service.repos.fs2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.univers.WUnivers;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The repository service as the universe file declares it: its loader builds a file-system
 * repository on the data folder, found by the workspace services through IRepositoryHandler.
 */
class HServiceLoaderReposFs2Test {

  /**
   * Absolute, so the system folder does not depend on any document source to be resolved.
   */
  static final String SYSTEM = new File("src/main/webapp/WEB-INF/repos/system").getAbsolutePath();

  static WUnivers load(String pXml) throws Exception {
    return load(pXml, null);
  }

  /**
   * The universe must be set before parsing, and the document source only when one is given; the
   * pooled reader goes back to the pool in finally, even when parsing throws.
   */
  static WUnivers load(String pXml, ISrcNode pDocSource) throws Exception {
    WUnivers vUnivers = new WUnivers("test");
    IWServiceLoader vLoader = HServicesMgr.hGetLoader(HServiceLoaderReposFs2.class.getName());
    vLoader.hSetUnivers(vUnivers);
    if (pDocSource != null) vLoader.hSetDocSource(pDocSource);
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    return vUnivers;
  }

  @Test
  void theServiceHoldsARepositoryOnItsDataFolder(@TempDir Path pDir) throws Exception {
    WUnivers vUnivers = load("<service code='repos' dataFolder='" + pDir.resolve("wsps") + "' systemFolder='" + SYSTEM + "'/>");
    IWService vService = vUnivers.hGetService("repos");
    assertTrue(vService instanceof IRepositoryHandler);
    IRepository vRepos = ((IRepositoryHandler) vService).getRepository();

    // Creating a workspace makes its sources folder and wsplist.xml under the data folder, e.g.
    // pDir/wsps/w/sources.
    vRepos.getWspProvider().createWsp("w", null, null);
    assertEquals("w", vRepos.getWsp("w", true).hGetCodeWorkspace());
    assertTrue(Files.isDirectory(pDir.resolve("wsps/w/sources")));
    assertTrue(Files.exists(pDir.resolve("wsps/wsplist.xml")));
    // Internal data and resources default to folders of the data folder.
    assertTrue(Files.isDirectory(pDir.resolve("wsps/.res")));
  }

  @Test
  void relativeFoldersStartFromTheUniverseFile(@TempDir Path pDir) throws Exception {
    // A minimal web application: WEB-INF/univers.xml plus the only two system files the item
    // typing below needs, copied from the shipped folder.
    Files.createDirectories(pDir.resolve("WEB-INF/repos/system"));
    for (String vName : new String[] { "root.ss.xml", "file.ss.xml" }) {
      Files.copy(Path.of(SYSTEM, vName), pDir.resolve("WEB-INF/repos/system/" + vName));
    }
    Files.writeString(pDir.resolve("WEB-INF/univers.xml"), "<univers/>");
    FsBasicSystem vWebapp = new FsBasicSystem();
    vWebapp.initRoot(pDir.toString());
    // The document source is the univers.xml node, so "../data/wsps" resolves to pDir/data/wsps
    // and "repos/system" to pDir/WEB-INF/repos/system.
    ISrcNode vDoc = SrcFeaturePaths.findNodeByPath(vWebapp.getStartSrcNode(), "WEB-INF/univers.xml", true);
    WUnivers vUnivers = load("<service code='repos' dataFolder='../data/wsps' systemFolder='repos/system'/>", vDoc);
    IRepository vRepos = ((IRepositoryHandler) vUnivers.hGetService("repos")).getRepository();

    vRepos.getWspProvider().createWsp("w", null, null);
    assertTrue(Files.isDirectory(pDir.resolve("data/wsps/w/sources")));
    // The system folder found from WEB-INF types the items of the workspace.
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    // Writing one byte at /a.txt creates the item whose type is checked next.
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), "/a.txt"), new ByteArrayInputStream(new byte[] { 'a' }));
    // The type comes from the copied file.ss.xml, seen inside the workspace under /~system.
    assertEquals("/~system/file.ss.xml", vWsp.hGetItem("/a.txt", null).hGetItemType().getUri());
  }

  @Test
  void withoutDataFolderNoServiceIsDeclared(@TempDir Path pDir) throws Exception {
    // Without dataFolder the loader declares no service, so the universe returns null for "repos".
    assertNull(load("<service code='repos' systemFolder='" + SYSTEM + "'/>").hGetService("repos"));
  }
}
