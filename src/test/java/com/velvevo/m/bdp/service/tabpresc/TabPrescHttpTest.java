package com.velvevo.m.bdp.service.tabpresc;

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
 * The generation tab of an item of the previous generation (tabpresc, page /serv/tabpresc_gener.jsp)
 * over HTTP, on a workspace of the file repository made by the test: the generation modules of the
 * item's type (none for a file), an unknown item, an unknown workspace answering an error.
 */
class TabPrescHttpTest {

  static Server sServer;

  static HttpClient sClient = HttpClient.newHttpClient();

  static String sBase;

  static HttpResponse<String> send(String pQuery, byte[] pBody) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8)));
    if (pBody != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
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
  void generationsOfAnItem() throws Exception {
    assertEquals(200, send("adminwsp?cdaction=CreateWsp&param=tabpresc1", new byte[0]).statusCode());
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=tabpresc1&refUri=/docs/a.txt", "hello".getBytes(StandardCharsets.UTF_8)).statusCode());

    HttpResponse<String> vTab = send("tabpresc?param=tabpresc1/docs/a.txt", null);
    assertEquals(200, vTab.statusCode());
    assertTrue(vTab.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
    assertEquals("<listGen xmlns=\"scenari\"></listGen>", vTab.body());

    assertEquals("<listGen xmlns=\"scenari\"></listGen>", send("tabpresc?param=tabpresc1/docs/none.txt", null).body());

    HttpResponse<String> vNone = send("tabpresc?param=nosuch/docs/a.txt", null);
    assertEquals(500, vNone.statusCode());
    assertTrue(vNone.body().contains("text=\"Le workspace 'nosuch' est inconnu.\""), vNone.body());
    assertFalse(vNone.body().contains("\tat "), vNone.body());
  }
}
