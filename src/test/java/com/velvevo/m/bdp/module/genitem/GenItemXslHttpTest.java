package com.velvevo.m.bdp.module.genitem;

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
 * The genitem module of the shipped item type note.ss.xml, an inline XSL (HModuleGenItemXslLoader): at its save, a
 * note put by wspsrc gets the title of its title element (viewobject GetItem), and a new title after a new put.
 */
class GenItemXslHttpTest {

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
  void aNoteGetsItsTitleFromTheXsl() throws Exception {
    assertEquals(200, send("PUT", "adminwsp?cdaction=CreateWsp&param=genxsl", null).statusCode());
    String vPut = "wspsrc?cdaction=PutSrc&param=genxsl&refUri=/notes/n.note.xml";
    send("PUT", vPut, "<?xml version='1.0'?><note><title>First title</title></note>", "Content-Type", "application/octet-stream");
    String vItem = send("GET", "viewobject?cdaction=GetItem&param=genxsl/notes/n.note.xml", null).body();
    assertTrue(vItem.contains("ti=\"First title\""), vItem);
    send("PUT", vPut, "<?xml version='1.0'?><note><title>Second title</title><para>p</para></note>", "Content-Type", "application/octet-stream");
    vItem = send("GET", "viewobject?cdaction=GetItem&param=genxsl/notes/n.note.xml", null).body();
    assertTrue(vItem.contains("ti=\"Second title\""), vItem);
  }
}
