package com.velvevo.m.bdp.service.tabitemtype;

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
import org.junit.jupiter.api.io.TempDir;

/**
 * The item type tab of the shipped web application (tabitemtype, page /serv/tabitemtype.jsp) over
 * HTTP: the compile status of the item types of a workspace made by the test, an unknown one
 * answering an error.
 */
class TabItemTypeHttpTest {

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
  void itemTypesOfAWorkspace() throws Exception {
    assertEquals(200, send("adminwsp?cdaction=CreateWsp&param=it", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8)).statusCode());

    HttpResponse<String> vFile = send("tabitemtype?param=it/~system/file.ss.xml", null);
    assertEquals(200, vFile.statusCode());
    assertTrue(vFile.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
    assertEquals("<itemType xmlns=\"scenari\" status=\"1\"></itemType>", vFile.body());

    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=it&refUri=/models/bad.ss.xml", "<itemType><bdp".getBytes(StandardCharsets.UTF_8)).statusCode());
    String vBad = send("tabitemtype?cdaction=TabItemType&param=it/models/bad.ss.xml", null).body();
    assertTrue(vBad.startsWith("<itemType xmlns=\"scenari\" status=\"3\"><problem level=\"Error\" code=\"system.echecCompilation\""), vBad);
    assertTrue(vBad.contains("SAXParseException") && vBad.endsWith("/></itemType>"), vBad);

    HttpResponse<String> vNone = send("tabitemtype?param=it/models/none.ss.xml", null);
    assertEquals(500, vNone.statusCode());
    assertTrue(vNone.body().contains("text=\"Le type d'item 'it/models/none.ss.xml' est inconnu.\""), vNone.body());
  }
}
