package com.velvevo.m.bdp.item.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * Moves by the service viewfiles of an item and of a space of a workspace of repos: the requests of
 * the items pointing to the moved ones (HReqItemPointer, by item and over a space) run before the
 * sources are moved.
 */
class ReqItemPointerHttpTest {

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
  static void startJetty() throws Exception {
    Path vData = Files.createTempDirectory("reqptr");
    Files.createDirectories(vData.resolve("Acteur/ac/admin"));
    Files.copy(Path.of("src/main/webapp/WEB-INF/data/Acteur/ac/admin/acdef.xml"), vData.resolve("Acteur/ac/admin/acdef.xml"));
    System.setProperty("velvevo.data", vData.toString());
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
  void movesRunThePointerRequests() throws Exception {
    assertEquals(200, send("PUT", "adminwsp?cdaction=CreateWsp&param=reqptr", null).statusCode());
    send("PUT", "wspsrc?cdaction=PutSrc&param=reqptr&refUri=/sp/a.txt", "moved", "Content-Type", "application/octet-stream");

    HttpResponse<String> vMove = send("MOVE", "viewfiles/reqptr/sp/a.txt", null, "Destination", "http://localhost:8080/s/main/u/viewfiles/reqptr/sp/b.txt");
    assertTrue(vMove.statusCode() == 201 || vMove.statusCode() == 204, vMove.statusCode() + vMove.body());
    assertEquals("moved", send("GET", "viewfiles/reqptr/sp/b.txt", null).body());
    assertEquals(404, send("GET", "viewfiles/reqptr/sp/a.txt", null).statusCode());

    vMove = send("MOVE", "viewfiles/reqptr/sp", null, "Destination", "http://localhost:8080/s/main/u/viewfiles/reqptr/sp2");
    assertTrue(vMove.statusCode() == 201 || vMove.statusCode() == 204, vMove.statusCode() + vMove.body());
    assertEquals("moved", send("GET", "viewfiles/reqptr/sp2/b.txt", null).body());
  }
}
