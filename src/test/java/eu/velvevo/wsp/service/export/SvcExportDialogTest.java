/*
 * Builds a small universe in process, without HTTP, and drives the export service through dialogs.
 * A WUnivers subclass starts its init; then four services are loaded from XML configs, export is
 * linked to the others, a workspace w1 is created through an adminwsp dialog, and three sources
 * are written in it. export makes an export dialog, sets its parameters and executes it. entries
 * unzips the result into a sorted map, which is compared with the expected one for each mode, for
 * SendTo to a local JDK HttpServer, and for a missing source.
 */
package eu.velvevo.wsp.service.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.univers.WUnivers;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.core.dialog.DialogFake;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The export service called from code, as the KDO pages and the batch tasks call it: a dialog made
 * from another dialog, its sources given as a list, the archive laid out by the export mode.
 */
class SvcExportDialogTest {

  /**
   * JUnit injects a fresh folder for each test; the store's data folder lies under it.
   */
  @TempDir
  Path fDir;

  /**
   * Set at the start of the test; load and export use it, so they can only run after that.
   */
  WUnivers fUnivers;

  /**
   * The loader is found by class name and bound to the universe before its SAX handler is
   * installed and the config parsed; the pooled reader is given back in finally even when parsing
   * throws.
   */
  void load(String pType, String pXml) throws Exception {
    IWServiceLoader vLoader = HServicesMgr.hGetLoader(pType);
    vLoader.hSetUnivers(fUnivers);
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  /**
   * Finds the node by its refUri under pRoot and writes the text to it as UTF-8 bytes.
   */
  void put(ISrcNode pRoot, String pUri, String pText) throws Exception {
    SrcFeatureStreams.writeFrom(SrcFeatureIds.findNodeByRefUri(pRoot, pUri), new ByteArrayInputStream(pText.getBytes(StandardCharsets.UTF_8)));
  }

  SvcExportDialog export(String pMode, String pFormat, String... pRefUris) throws Exception {
    // The plain Export action, with no target.
    return export("Export", null, pMode, pFormat, pRefUris);
  }

  SvcExportDialog export(String pCdAction, Map<String, Object> pTarget, String pMode, String pFormat, String... pRefUris) throws Exception {
    IUniverse vUniverse = (IUniverse) fUnivers;
    // The new dialog is made from a DialogFake built on the same universe, with no further
    // argument.
    SvcExportDialog vDialog = (SvcExportDialog) vUniverse.getService("export").newDialog(DialogFake.newDialog(vUniverse, null));
    vDialog.setCdAction(pCdAction);
    vDialog.setParamTarget(pTarget);
    vDialog.setParam("w1");
    vDialog.setParamMode(pMode);
    vDialog.setParamFormat(pFormat);
    // List.of keeps the given order and throws on a null refUri.
    vDialog.setParamRefUris(List.of(pRefUris));
    vDialog.executeDialog();
    return vDialog;
  }

  static Map<String, String> entries(SvcExportDialog pDialog) throws Exception {
    // The cast holds for an Export result; SendTo answers an HttpRespSimpleStatus instead, read
    // separately in the test.
    HttpRespGet vResult = (HttpRespGet) pDialog.getDialogResult(null, null);
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    vResult.getByteStream().writeIn(vOut);
    return entries(vOut.toByteArray());
  }

  /**
   * Folder entries are skipped and names are kept as the archive gives them, with no slash
   * stripped.
   */
  static Map<String, String> entries(byte[] pZip) throws Exception {
    Map<String, String> vEntries = new TreeMap<String, String>();
    try (ZipInputStream vIn = new ZipInputStream(new ByteArrayInputStream(pZip))) {
      for (ZipEntry vEntry = vIn.getNextEntry(); vEntry != null; vEntry = vIn.getNextEntry()) {
        if (!vEntry.isDirectory()) vEntries.put(vEntry.getName(), new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return vEntries;
  }

  @Test
  void sourcesOfAWorkspaceExportedByMode() throws Exception {
    // The instance initializer of the anonymous subclass begins the init, and any exception is
    // rethrown unchecked.
    fUnivers = new WUnivers("wsps") {
      {
        try {
          xInitBegin();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    };
    // The store must be loaded first, as the other configs name it by code; the system folder path
    // is resolved from the working folder, so the test expects to run from the project root.
    load("com.velvevo.m.bdp.service.repos.fs2.HServiceLoaderReposFs2", "<service code='store' dataFolder='" + fDir.resolve("wsps") + "' systemFolder='"
        + Path.of("src/main/webapp/WEB-INF/repos/system").toAbsolutePath() + "'/>");
    load("eu.velvevo.wsp.service.adminwsp.SvcAdminWspLoader", "<service code='adminwsp'><codeServiceRepository>store</codeServiceRepository></service>");
    load("eu.velvevo.wsp.service.export.SvcExportLoader", "<service code='export'><codeServiceRepository>store</codeServiceRepository></service>");
    load("eu.velvevo.core.service.remotecontent.SvcRemoteContentLoader", "<service code='remoteContent'/>");
    ((SvcExport) fUnivers.hGetService("export")).initAndLinkSvcs();
    com.velvevo.m.co.dialog.IHDialog vCreate = fUnivers.hGetService("adminwsp").hNewDialog();
    vCreate.hSetCdAction("CreateWsp");
    vCreate.hSetParam("w1");
    vCreate.hExecute();
    ISrcNode vRoot = ((IRepositoryHandler) fUnivers.hGetService("store")).getRepository().getWsp("w1", true).findNodeByUri("");
    put(vRoot, "/s1/a.xml", "<a/>");
    put(vRoot, "/s2/a.xml", "<a2/>");
    put(vRoot, "/s2/b.txt", "b");

    // The tree of the workspace: each source at its own uri.
    Map<String, String> vExpected = new TreeMap<String, String>();
    vExpected.put("s1/a.xml", "<a/>");
    vExpected.put("s2/b.txt", "b");
    // /s2/a.xml is not asked, so it is not in the archive.
    assertEquals(vExpected, entries(export("wspTree", "zip", "/s1/a.xml", "/s2/b.txt")));

    // Root and resources: the roots at the archive's root, a second "a.xml" renamed.
    SvcExportDialog vRootAndRes = export("rootAndRes", "zip", "/s1/a.xml", "/s2/a.xml");
    vExpected.clear();
    vExpected.put("a.xml", "<a/>");
    // The second "a.xml" gets "_2" before its extension: a.xml, then a_2.xml.
    vExpected.put("a_2.xml", "<a2/>");
    assertEquals(vExpected, entries(vRootAndRes), String.valueOf(vRootAndRes.getError()));

    // A folder and an item inside it: the item is exported once, within its folder.
    vExpected.clear();
    vExpected.put("s2/a.xml", "<a2/>");
    vExpected.put("s2/b.txt", "b");
    // Asking /s2 brings its two files; /s2/a.xml, also asked alone, is not added a second time at
    // the root.
    assertEquals(vExpected, entries(export("rootAndRes", "zip", "/s2/a.xml", "/s2")));

    // SendTo: the archive is the body of the request to the target, the result its status.
    byte[][] vReceived = new byte[1][];
    // Port 0 lets the system pick a free port, read back from getAddress when the target url is
    // built.
    HttpServer vServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    vServer.createContext("/in", pExchange -> {
      vReceived[0] = pExchange.getRequestBody().readAllBytes();
      // 201 only for a PUT and 405 otherwise, so the 201 checked below also proves the method
      // sent; -1 means no response body.
      pExchange.sendResponseHeaders(pExchange.getRequestMethod().equals("PUT") ? 201 : 405, -1);
      pExchange.close();
    });
    vServer.start();
    try {
      SvcExportDialog vSend = export("SendTo", Map.of("url", "http://127.0.0.1:" + vServer.getAddress().getPort() + "/in", "method", "PUT"), "wspTree", "zip", "/s1/a.xml", "/s2/b.txt");
      assertEquals(201, ((HttpRespSimpleStatus) vSend.getDialogResult(null, null)).getStatus(), String.valueOf(vSend.getError()));
      vExpected.clear();
      vExpected.put("s1/a.xml", "<a/>");
      vExpected.put("s2/b.txt", "b");
      assertEquals(vExpected, entries(vReceived[0]));
    } finally {
      // Stops at once, without waiting for exchanges to end.
      vServer.stop(0);
    }

    // A source that does not exist: no archive, the error is kept.
    SvcExportDialog vMissing = export("wspTree", "zip", "/s1/a.xml", "/none.xml");
    // No archive is checked here: the dialog keeps an error whose text names the missing source.
    assertNotNull(vMissing.getError());
    assertTrue(vMissing.getError().readAsTextFormat(true).contains("/none.xml"));
  }
}
