package com.velvevo.m.bdp.service.viewdav;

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
 * The service viewdav with its sender SenderViewDav: the sources of a workspace put by wspsrc are described in JSON
 * by PROPFIND (a space with its two items, onlySpaces keeping the spaces alone); an unknown workspace answers an
 * error without a stack trace.
 */
class ViewDavHttpTest {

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
  void sourcesOfAWorkspaceAreDescribedInJson() throws Exception {
    assertEquals(200, send("PUT", "adminwsp?cdaction=CreateWsp&param=davview", null).statusCode());
    for (String vName : new String[] { "docs/a.txt", "docs/b.txt", "docs/sub/c.txt" }) {
      send("PUT", "wspsrc?cdaction=PutSrc&param=davview&refUri=/" + vName, "content of " + vName, "Content-Type", "application/octet-stream");
    }
    HttpResponse<String> vList = send("PROPFIND", "viewdav/davview/docs", null, "Depth", "1");
    assertEquals(200, vList.statusCode(), vList.body());
    String vBody = vList.body();
    assertTrue(vBody.contains("\"ty\":\"space\",\"nm\":\"docs\",\"nbr\":4"), vBody);
    assertTrue(vBody.indexOf("\"nm\":\"a.txt\"") > 0 && vBody.indexOf("\"nm\":\"a.txt\"") < vBody.indexOf("\"nm\":\"b.txt\""), vBody);
    assertTrue(vBody.contains("\"ty\":\"itemmono\""), vBody);
    String vSpaces = send("GET", "viewdav?cdaction=Init&param=/davview/docs&onlySpaces=1", null).body();
    assertTrue(vSpaces.contains("\"nm\":\"sub\"") && !vSpaces.contains("a.txt"), vSpaces);

    HttpResponse<String> vUnknown = send("PROPFIND", "viewdav/nosuch/docs", null, "Depth", "1");
    assertTrue(vUnknown.statusCode() >= 400, "" + vUnknown.statusCode());
    assertFalse(vUnknown.body().contains("\tat "), vUnknown.body());
  }
}
