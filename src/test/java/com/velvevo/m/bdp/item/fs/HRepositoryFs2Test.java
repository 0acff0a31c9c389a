package com.velvevo.m.bdp.item.fs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.helpers.util.ZipperSrcFreeEncoding;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

/**
 * The file-system repository over a temp data folder: workspaces are folders listed by the
 * provider, items are files under a workspace's sources, typed by the item types of the shipped
 * system folder (root.ss.xml, file.ss.xml) and kept in the workspace's item cache.
 */
class HRepositoryFs2Test {

  static final File SYSTEM = new File("src/main/webapp/WEB-INF/repos/system");

  @TempDir
  Path fDir;

  FsWspProvider fProvider;

  /** A repository on the data folder fDir/wsps, as the service loader builds it. */
  HRepositoryFs2 repository() throws Exception {
    return repository(SYSTEM);
  }

  /** The same, with the item types of another system folder. */
  HRepositoryFs2 repository(File pSystem) throws Exception {
    fProvider = new FsWspProvider(fDir.resolve("wsps").toFile());
    ResMgr vResMgr = new ResMgr();
    vResMgr.initMgr(fDir.resolve("wsps/.res").toFile());
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    vRepos.wInitRepository(fProvider, vResMgr, null, fDir.resolve("wsps/.repos").toFile(), pSystem, false, true, true);
    return vRepos;
  }

  static void write(IHWorkspace pWsp, String pRefUri, String pContent) throws Exception {
    ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(pWsp.findNodeByUri(""), pRefUri);
    SrcFeatureStreams.writeFrom(vNode, new ByteArrayInputStream(pContent.getBytes(StandardCharsets.UTF_8)));
  }

  static String read(IHWorkspace pWsp, String pRefUri) throws Exception {
    ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(pWsp.findNodeByUri(""), pRefUri);
    if (vNode.getContentStatus() != 1) return null;
    return new String(vNode.newInputStream(false).readAllBytes(), StandardCharsets.UTF_8);
  }

  static List<String> search(IHWorkspace pWsp, String pExp) throws Exception {
    String vRequest = "<request><where>" + pExp + "</where></request>";
    Iterator<ISearchResultRow> vRows = SrcFeatureSearch.executeSearch(SrcFeatureSearch.parseXmlRequest(new StringReader(vRequest)), pWsp.findNodeByUri(""));
    List<String> vUris = new ArrayList<>();
    while (vRows.hasNext()) vUris.add(vRows.next().getRowUri());
    return vUris;
  }

  @Test
  void workspacesAreFoldersOfTheDataFolder() throws Exception {
    HRepositoryFs2 vRepos = repository();
    fProvider.createWsp("alpha", Map.of("title", "Alpha"), new ByteArrayInputStream("<wspType key='doc' version='1.0'/>".getBytes(StandardCharsets.UTF_8)));
    fProvider.createWsp("beta", null, null);
    fProvider.createWsp("gamma", null, null);

    List<String> vCodes = new ArrayList<>();
    for (IWspDefinition vDef : vRepos.getWspProvider()) vCodes.add(vDef.getWspCode());
    assertEquals(List.of("alpha", "beta", "gamma"), vCodes);
    IHWorkspace vAlpha = vRepos.getWsp("alpha", true);
    assertEquals("alpha", vAlpha.hGetCodeWorkspace());
    assertEquals("Alpha", vAlpha.hGetTitleWorkspace());
    // Workspaces without metadata load with an empty type, beside a typed one.
    assertNotNull(vRepos.getWsp("beta", true));
    assertNotNull(vRepos.getWsp("gamma", true));
    // Both share the tree of their type (their master); alpha has its own.
    assertEquals(2, vRepos.fWspHandlerMasters.size());
    assertTrue(Files.isDirectory(fDir.resolve("wsps/alpha/sources")));
    assertNull(vRepos.getWsp("delta", true));
    assertNull(vRepos.getWspHandler("delta", true));

    // A deleted workspace loses its folder and its handler.
    fProvider.getWspDefinition("alpha").deleteWsp(Map.of("deleteContent", "true"));
    assertFalse(Files.exists(fDir.resolve("wsps/alpha/sources")));
    assertNull(vRepos.getWspHandler("alpha", true));
    assertNull(vRepos.getWsp("alpha", true));

    // A repository opened later on the same folder finds what is left.
    HRepositoryFs2 vReopened = repository();
    assertNull(vReopened.getWsp("alpha", true));
    assertEquals("beta", vReopened.getWsp("beta", true).hGetCodeWorkspace());
  }

  /** A workspace list file cut after its first workspace stops the start instead of leaving a partial list to save over it. */
  @Test
  void aCutWorkspaceListFailsTheStartAndKeepsItsFile() throws Exception {
    Path vList = Files.createDirectories(fDir.resolve("intern")).resolve(HRepositoryFs2.sWspListPath);
    byte[] vBytes = ("<?xml version='1.0' encoding='UTF-8'?><wspList><wsp code='a'><content type='fs' path='" + fDir.resolve("a")
        + "'/><generations type='fs' path='" + fDir.resolve("a-gen") + "'/></wsp><wsp code='b'><content").getBytes(StandardCharsets.UTF_8);
    Files.write(vList, vBytes);
    HRepositoryFs2 vRepos = new HRepositoryFs2(null);
    assertThrows(SAXParseException.class, () -> vRepos.wInitFs2(fDir.resolve("intern").toString(), null, SYSTEM.getPath(), fDir.toString(), null, false, true, true));
    assertArrayEquals(vBytes, Files.readAllBytes(vList));
  }

  @Test
  void itemBytesAreFilesOfTheWorkspaceSources() throws Exception {
    HRepositoryFs2 vRepos = repository();
    fProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    write(vWsp, "/docs/a.txt", "hello");
    assertEquals("hello", Files.readString(fDir.resolve("wsps/w/sources/docs/a.txt")));
    assertEquals("hello", read(vWsp, "/docs/a.txt"));

    write(vWsp, "/docs/a.txt", "hello again");
    assertEquals("hello again", read(vWsp, "/docs/a.txt"));
    assertNull(read(vWsp, "/docs/none.txt"));

    // Another repository on the same data folder reads the file back.
    assertEquals("hello again", read(repository().getWsp("w", true), "/docs/a.txt"));
  }

  @Test
  void theItemCacheTypesItemsByNameAndForgetsRemovedOnes() throws Exception {
    HRepositoryFs2 vRepos = repository();
    fProvider.createWsp("w", null, null);
    HWorkspaceFs vWsp = (HWorkspaceFs) vRepos.getWsp("w", true);
    write(vWsp, "/docs/a.txt", "hello");
    write(vWsp, "/README", "no extension");

    IHItem vItem = vWsp.hGetItem("/docs/a.txt", null);
    assertEquals("/~system/file.ss.xml", vItem.hGetItemType().getUri());
    assertEquals(1, vItem.hGetStatus());
    synchronized (vWsp) {
      XItemCache vCache = vWsp.xGetItemCacheIfInMem("/docs/a.txt");
      assertEquals("/~system/file.ss.xml", vCache.getUriSs());
      assertFalse(vCache.hIsNull());
      // A name no item type identifies gives an item in error, without type.
      XItemCache vReadme = vWsp.xGetOrCreateItemCache(vWsp.findNodeByUri("/README"));
      assertEquals(3, vReadme.getPublicStatus());
      assertEquals(IHItem.URI_NULL, vReadme.getUriSs());
      // A missing source gives an empty item.
      assertTrue(vWsp.xGetOrCreateItemCache(vWsp.findNodeByUri("/none.txt")).hIsNull());
    }

    assertTrue(SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), "/docs/a.txt").removeSrc());
    assertFalse(Files.exists(fDir.resolve("wsps/w/sources/docs/a.txt")));
    synchronized (vWsp) {
      assertNull(vWsp.xGetItemCacheIfInMem("/docs/a.txt"));
    }
    assertNull(vWsp.hGetItem("/docs/a.txt", null));
  }

  /** The item cache replayed as SAX, as links to the item are checked on it, keeps its Xml and ListString markup. */
  @Test
  void theItemCacheReplaysItsXmlAttributes() throws Exception {
    HRepositoryFs2 vRepos = repository();
    fProvider.createWsp("w", null, null);
    HWorkspaceFs vWsp = (HWorkspaceFs) vRepos.getWsp("w", true);
    write(vWsp, "/a.txt", "a");
    vWsp.hGetItem("/a.txt", null);
    StringWriter vOut = new StringWriter();
    synchronized (vWsp) {
      XItemCache vCache = vWsp.xGetItemCacheIfInMem("/a.txt");
      vCache.fAttrs = new Object[] { "Xml", "ns", "cfg", "<p>x</p>y<p/>", "ListString", "ns", "tags", "<str>a</str><str>b</str>", "String", "ns", "t", "z" };
      XItemCacheReader vReader = new XItemCacheReader(vCache);
      TransformerFactory.newInstance().newTransformer().transform(new SAXSource(vReader, vReader), new StreamResult(vOut));
    }
    assertTrue(vOut.toString().contains("<attrXml ns=\"ns\" nm=\"cfg\"><p>x</p>y<p/></attrXml><attrLStr ns=\"ns\" nm=\"tags\"><str>a</str><str>b</str></attrLStr>"
        + "<attrStr ns=\"ns\" nm=\"t\">z</attrStr></item>"), vOut.toString());
  }

  @Test
  void itemsAreFoundByNameOrSignatureAndExportedAsZip() throws Exception {
    HRepositoryFs2 vRepos = repository();
    fProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    for (String vUri : new String[] { "/b.txt", "/docs/c.xml", "/README" }) write(vWsp, vUri, "content of " + vUri);

    assertEquals(List.of("/b.txt"), search(vWsp, "<exp type='com.velvevo.src.search.exp.RegexpUri' regexp='.*\\.txt'/>"));
    // The signature comes from the item type (file.ss.xml): files without extension have none.
    assertEquals(List.of("/b.txt", "/docs/c.xml"), search(vWsp, "<exp type='com.velvevo.wsp.src.search.exp.ItemSgnRegexp' regexpSgn='file'/>"));

    ByteArrayOutputStream vZip = new ByteArrayOutputStream();
    new ZipperSrcFreeEncoding(vWsp.findNodeByUri(""), null, null).writeIn(vZip);
    Map<String, String> vEntries = new TreeMap<>();
    try (ZipInputStream vIn = new ZipInputStream(new ByteArrayInputStream(vZip.toByteArray()))) {
      for (ZipEntry vEntry = vIn.getNextEntry(); vEntry != null; vEntry = vIn.getNextEntry()) {
        vEntries.put(vEntry.getName(), new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    assertEquals(Map.of("README", "content of /README", "b.txt", "content of /b.txt", "docs/", "", "docs/c.xml", "content of /docs/c.xml"), vEntries);
  }

  /** A change of a source made outside the repository, as an external event announces it. */
  static eu.velvevo.wsp.repos.IWspExternalEvent changed(String pWspCode, String pUri) {
    return new eu.velvevo.wsp.repos.IWspExternalEvent() {
      @Override
      public WspExtEvtType getWspEvtType() {
        return WspExtEvtType.srcContentChanged;
      }

      @Override
      public <T> T getAdapted(Class<T> pInterface) {
        return pInterface.cast(new ISrcChangeAdapter() {
          public String getWspCode() { return pWspCode; }
          public String getChangedSrcUri() { return pUri; }
          public com.velvevo.m.bdp.item.UriEventType getUriEventType() { return com.velvevo.m.bdp.item.UriEventType.TYPE_EVENT_UPDT; }
        });
      }
    };
  }

  @Test
  void externalChangesReachTheNewestWatcherOncePerItem() throws Exception {
    HRepositoryFs2 vRepos = repository();
    fProvider.createWsp("w", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    write(vWsp, "/a.txt", "a");
    write(vWsp, "/b.txt", "b");
    vWsp.hGetItem("/a.txt", null);
    vWsp.hGetItem("/b.txt", null);
    eu.velvevo.wsp.repos.IWspWatcher vWatcher = vRepos.createWspWatcher("w");
    assertFalse(vWatcher.hasNewUpdts("7"));
    // Sources rewritten outside the repository (later, past the refresh delay): the events
    // refresh their items.
    for (String vName : new String[] { "a.txt", "b.txt" }) {
      Path vFile = fDir.resolve("wsps/w/sources/" + vName);
      Files.writeString(vFile, vName + ", changed");
      Files.setLastModifiedTime(vFile, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 60000));
    }
    long vDelay = XItemCache.sElapseBetweenRefresh;
    XItemCache.sElapseBetweenRefresh = 0;
    try {
      vRepos.dispatchExternalEvent(changed("w", "/a.txt"));
      vRepos.dispatchExternalEvent(changed("w", "/b.txt"));
      vRepos.dispatchExternalEvent(changed("w", "/a.txt"));
      vRepos.dispatchExternalEvent(changed("none", "/a.txt"));
    } finally {
      XItemCache.sElapseBetweenRefresh = vDelay;
    }
    // Changes made by no client, seen by client 7.
    assertTrue(vWatcher.hasNewUpdts("7"));
    assertEquals(2, vWatcher.countNewUpdts(2, "7"));
    List<String> vSeen = new ArrayList<>();
    eu.velvevo.wsp.repos.IWspWatcher.IDistinctUpdtIterator vIt = vWatcher.getNewDistinctUpdtSet("7", 10);
    while (vIt.nextUpdt()) vSeen.add(vIt.getUri() + " " + vIt.getEventType());
    assertEquals(2, vSeen.size(), vSeen.toString());
    assertTrue(vSeen.contains("/a.txt " + com.velvevo.m.bdp.item.UriEventType.TYPE_EVENT_UPDT), vSeen.toString());
    assertFalse(vWatcher.hasNewUpdts("7"));
  }

  /**
   * The facet cache of an item that depends on the facet of another item (a wrapping facet, which
   * serves the item's file): valid while that file keeps its time, rebuilt once it changes, and
   * still rebuilt after a rebuild could not create its file.
   */
  @Test
  void aFacetCacheFollowsTheFacetOfTheItemItDependsOn() throws Exception {
    Path vSystem = Files.createDirectories(fDir.resolve("system"));
    Files.copy(SYSTEM.toPath().resolve("root.ss.xml"), vSystem.resolve("root.ss.xml"));
    Files.writeString(vSystem.resolve("file.ss.xml"), Files.readString(SYSTEM.toPath().resolve("file.ss.xml"))
        .replace("</itemType>", "<module type='com.velvevo.m.bdp.facet.wraptransf.FacetWrapTransformerLoader' code='wrap'/></itemType>"));
    HRepositoryFs2 vRepos = repository(vSystem.toFile());
    fProvider.createWsp("w", null, null);
    Path vA = fDir.resolve("wsps/w/sources/a.txt");
    Path vB = fDir.resolve("wsps/w/sources/b.txt");
    Files.writeString(vA, "a");
    Files.writeString(vB, "b");
    Files.setLastModifiedTime(vA, FileTime.fromMillis(1600000000000L));
    Files.setLastModifiedTime(vB, FileTime.fromMillis(1700000000000L));
    HWorkspaceFs vWsp = (HWorkspaceFs) vRepos.getWsp("w", true);
    IHItemDef vDefA = vWsp.findNodeByUri("/a.txt").getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
    IHItemDef vDefB = vWsp.findNodeByUri("/b.txt").getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
    HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString("transform=facet&facet=wrap", "UTF-8");

    IFacetCache vCache = vWsp.getFacetCache(vDefA, null, vParams);
    assertFalse(vCache.isUpToDate());
    vCache.addDependance(vDefB, null, vParams, 1700000000000L);
    vCache.saveCache();
    assertTrue(vWsp.getFacetCache(vDefA, null, vParams).isUpToDate());

    // b.txt changes while the cache folder is gone: the rebuild fails, and the next call finds the
    // cache to rebuild again instead of waiting for the failed one.
    Files.setLastModifiedTime(vB, FileTime.fromMillis(1800000000000L));
    File vCacheMgr = vCache.getFileCache().getParentFile();
    assertTrue(XItemCache.deleteFiles(vCacheMgr));
    assertThrows(IOException.class, () -> vWsp.getFacetCache(vDefA, null, vParams).isUpToDate());
    assertTrue(vCacheMgr.mkdirs());
    IFacetCache vRebuilt = vWsp.getFacetCache(vDefA, null, vParams);
    assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), vRebuilt::isUpToDate));
    vRebuilt.cancelCache();
  }
}
