/*
 * Checks that the importServer service turns a remote workspace export into a local workspace,
 * against two sources: a JDK HttpServer that serves a hand-built zip, and the same Jetty reached
 * under its /s/ path. Both tests share one static data folder, prepared once before any test runs,
 * and each test starts and stops its own Jetty on it. A pack is installed before each import, and
 * the result is read back through wspsrc and the workspace admin services.
 */
package eu.velvevo.wsp.service.importserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import com.velvevo.test.WebappJetty;
import eu.velvevo.wsp.pack.impl.PackMgrTest;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import server of the shipped universe (univers.xml) on an embedded Jetty: the export of a
 * workspace of another server (here a small http server answering web/u/export with a zip) becomes
 * a workspace of this one, of the type that the installed packs give; a workspace the other server
 * does not have answers an error and creates nothing.
 */
class SvcImportServerHttpTest {

  /** One data folder for the class: its universes are loaded once, by the first test. */
  @TempDir
  static Path sData;

  @BeforeAll
  static void admin() throws Exception {
    // The return value is ignored here, unlike the services' other tests; each test passes sData
    // itself to WebappJetty.start.
    WebappJetty.admin(sData);
  }

  @Test
  void aRemoteWorkspaceBecomesAWorkspace() throws Exception {
    // The export holds one entry, d/a.xml; the import must then serve it as /d/a.xml in the
    // workspace copy.
    ByteArrayOutputStream vZipped = new ByteArrayOutputStream();
    // try-with-resources closes the zip before vZipped.size() is read in the handler, so the size
    // covers the complete archive.
    try (ZipOutputStream vZip = new ZipOutputStream(vZipped)) {
      vZip.putNextEntry(new ZipEntry("d/a.xml"));
      vZip.write("<doc>remote</doc>".getBytes(StandardCharsets.UTF_8));
    }
    // Port 0 lets the system pick a free port, read back through getAddress().getPort() when the
    // serverUrl is built.
    HttpServer vRemote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    vRemote.createContext("/remote/web/u/export", pExchange -> {
      // getQuery returns the decoded query, so the code sent as "src+wsp" ends in "param=src wsp";
      // any other code, such as none, falls to the 404 branch.
      boolean vKnown = pExchange.getRequestURI().getQuery().endsWith("param=src wsp");
      // A length of -1 sends the 404 with no body.
      pExchange.sendResponseHeaders(vKnown ? 200 : 404, vKnown ? vZipped.size() : -1);
      if (vKnown) pExchange.getResponseBody().write(vZipped.toByteArray());
      pExchange.close();
    });
    vRemote.start();
    WebappJetty vJetty = WebappJetty.start(sData);
    try {
      String vBase = vJetty.fBase;
      // Basic credentials of the admin account, sent by hand because this test uses its own
      // HttpClient rather than WebappJetty.send.
      String vAuth = "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8));
      HttpClient vClient = HttpClient.newHttpClient();
      HttpResponse<String> vResp = vClient.send(HttpRequest.newBuilder(URI.create(vBase + "adminpack?cdaction=InstallPack")).header("Authorization", vAuth)
          .PUT(HttpRequest.BodyPublishers.ofByteArray(PackMgrTest.zip(PackMgrTest.PACKDESC))).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(200, vResp.statusCode(), vResp.body());

      // vImport stops at "fromWspCd=" so each call appends only the code and its createParams.
      String vImport = vBase + "importServer?cdaction=ImportServerWsp&serverUrl=" + enc("http://localhost:" + vRemote.getAddress().getPort() + "/remote/")
          + "&wspType=" + enc("<wspType key='doc' lang='fr' version='1.0'/>") + "&fromWspCd=";
      vResp = vClient.send(HttpRequest.newBuilder(URI.create(vImport + enc("src wsp") + "&createParams=" + enc("(createdCode'copy' title'Copy')")))
          .header("Authorization", vAuth).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(200, vResp.statusCode(), vResp.body());
      // Whitespace is stripped so only the JSON content is compared; wspCd is the createdCode
      // given in createParams.
      assertEquals("{\"wspCd\":\"copy\"}", vResp.body().replaceAll("\\s", ""));
      vResp = vClient.send(HttpRequest.newBuilder(URI.create(vBase + "wspsrc?cdaction=GetSrc&param=copy&refUri=/d/a.xml&format=stream"))
          .header("Authorization", vAuth).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals("<doc>remote</doc>", vResp.body());

      // The remote answers 404 for none, so the import fails and, as checked next, no workspace
      // other is created.
      vResp = vClient.send(HttpRequest.newBuilder(URI.create(vImport + "none&createParams=" + enc("(createdCode'other')")))
          .header("Authorization", vAuth).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(500, vResp.statusCode(), vResp.body());
      vResp = vClient.send(HttpRequest.newBuilder(URI.create(vBase + "adminwsp?cdaction=List")).header("Authorization", vAuth).build(),
          HttpResponse.BodyHandlers.ofString());
      assertTrue(vResp.body().contains("<wsp code=\"copy\" title=\"Copy\"/>") && !vResp.body().contains("other"), vResp.body());
    } finally {
      vJetty.stop();
      vRemote.stop(0);
    }
  }

  @Test
  void aWorkspaceOfASecondStartImportedWithTheTypeAskedFor() throws Exception {
    WebappJetty vJetty = WebappJetty.start(sData);
    try {
      // The other server's workspaces under <serverUrl>web/u/ : the universe web of the shipped init file.
      String vOther = "http://localhost:" + vJetty.fPort + "/s/";
      for (String[] vPut : new String[][] {{"adminwsp?cdaction=CreateWsp&param=far", ""}, {"wspsrc?cdaction=PutSrc&param=far&refUri=/e.xml", "<doc>far</doc>"}}) {
        assertEquals(200, WebappJetty.sClient.send(WebappJetty.request(vOther + "web/u/" + vPut[0]).header("Content-Type", "application/octet-stream")
            .PUT(HttpRequest.BodyPublishers.ofString(vPut[1])).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
      }
      // The descriptor has docPack replaced by farPack before it is zipped and installed.
      assertEquals(200, vJetty.send("adminpack?cdaction=InstallPack", PackMgrTest.zip(PackMgrTest.PACKDESC.replace("docPack", "farPack"))).statusCode());

      // authData carries the basic account that the import uses toward vOther.
      HttpResponse<String> vResp = WebappJetty.get(vJetty.fBase + "importServer?cdaction=ImportServerWsp&serverUrl=" + enc(vOther) + "&fromWspCd=far"
          + "&authData=" + enc("(authMode'basic' account'admin' pwd'velvevo')") + "&wspType=" + enc("<wspType key='doc' lang='fr' version='1.0'/>")
          + "&createParams=" + enc("(createdCode'near')"));
      assertEquals(200, vResp.statusCode(), vResp.body());
      assertEquals("<doc>far</doc>", WebappJetty.get(vJetty.fBase + "wspsrc?cdaction=GetSrc&param=near&refUri=/e.xml&format=stream").body());
      // Migrated to the type the packs give for it.
      String vInfo = WebappJetty.get(vJetty.fBase + "adminWsp?cdaction=InfoWsp&param=near").body();
      // The version checked, 1.2.000, is not the 1.0 asked for in wspType.
      assertTrue(vInfo.contains("\"wspType\":{") && vInfo.contains("\"key\":\"doc\"") && vInfo.contains("\"version\":\"1.2.000\""), vInfo);
    } finally {
      vJetty.stop();
    }
  }

  /**
   * Form encoding: a space becomes '+', e.g. "src wsp" gives "src+wsp".
   */
  static String enc(String pValue) {
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
  }
}
