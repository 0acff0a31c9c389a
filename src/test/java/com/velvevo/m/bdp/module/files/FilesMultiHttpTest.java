package com.velvevo.m.bdp.module.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The files module of multi-resource items (pack.ss.xml, *.pack) through viewfiles: MKCOL creates a pack, PUT puts
 * two resources in it, PROPFIND lists them and GET reads one; DELETE removes a resource from the pack.
 */
class FilesMultiHttpTest {

  static Server sServer;

  static HttpClient sClient = HttpClient.newHttpClient();

  static String sBase;

  static HttpResponse<String> send(String pMethod, String pQuery, String pBody, String... pHeaders) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8)))
        .method(pMethod, pBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(pBody));
    for (int i = 0; i < pHeaders.length; i += 2) vReq.header(pHeaders[i], pHeaders[i + 1]);
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString());
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    Files.createDirectories(pData.resolve("Acteur/ac/admin"));
    Files.copy(Path.of("src/main/webapp/WEB-INF/data/Acteur/ac/admin/acdef.xml"), pData.resolve("Acteur/ac/admin/acdef.xml"));
    System.setProperty("velvevo.data", pData.toString());
    sServer = new Server(0);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setResourceBase(Path.of("src/main/webapp").toAbsolutePath().toString());
    vWebApp.setContextPath("/");
    vWebApp.setParentLoaderPriority(true);
    vWebApp.setThrowUnavailableOnStartupException(true);
    sServer.setHandler(vWebApp);
    sServer.start();
    sBase = "http://localhost:" + ((ServerConnector) sServer.getConnectors()[0]).getLocalPort() + "/s/main/u/";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    System.clearProperty("velvevo.data");
  }

  @Test
  void resourcesOfAPackAreFiles() throws Exception {
    assertEquals(200, send("PUT", "adminwsp?cdaction=CreateWsp&param=packs", null).statusCode());
    assertEquals(201, send("MKCOL", "viewfiles/packs/docs/x.pack", null).statusCode());
    for (String vName : new String[] { "a.txt", "b.txt" }) {
      HttpResponse<String> vPut = send("PUT", "viewfiles/packs/docs/x.pack/" + vName, "content of " + vName);
      assertTrue(vPut.statusCode() < 300, vPut.statusCode() + vPut.body());
    }
    HttpResponse<String> vList = send("PROPFIND", "viewfiles/packs/docs/x.pack", null, "Depth", "1");
    assertEquals(207, vList.statusCode());
    assertTrue(vList.body().contains("viewfiles/packs/docs/x.pack/a.txt</href>") && vList.body().contains("viewfiles/packs/docs/x.pack/b.txt</href>"), vList.body());
    assertEquals("content of b.txt", send("GET", "viewfiles/packs/docs/x.pack/b.txt", null).body());

    assertEquals(204, send("DELETE", "viewfiles/packs/docs/x.pack/a.txt", null).statusCode());
    String vAfter = send("PROPFIND", "viewfiles/packs/docs/x.pack", null, "Depth", "1").body();
    assertFalse(vAfter.contains("x.pack/a.txt</href>"), vAfter);
    assertTrue(vAfter.contains("x.pack/b.txt</href>"), vAfter);
  }
}
