package com.velvevo.m.bdp.service.viewobject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
 * The view-object service of the shipped web application (viewobject, on the repository service
 * repos) over HTTP: an item of a workspace made by the test described (GetItem, GetItemDef, pages
 * /serv/viewobject_*.jsp) and downloaded, an unknown item answering an error.
 */
class ViewObjectHttpTest {

  static Server sServer;

  static HttpClient sClient = HttpClient.newHttpClient();

  static String sBase;

  static HttpResponse<byte[]> send(String pQuery, byte[] pBody) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8)));
    if (pBody != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  static String text(HttpResponse<byte[]> pResp) {
    return new String(pResp.body(), StandardCharsets.UTF_8);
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
  void itemsOfAWorkspace() throws Exception {
    assertEquals(200, send("adminwsp?cdaction=CreateWsp&param=vo", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8)).statusCode());
    byte[] vDoc = "<doc>\u00e9t\u00e9 & hiver</doc>".getBytes(StandardCharsets.UTF_8);
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=vo&refUri=/docs/b.xml", vDoc).statusCode());
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=vo&refUri=/docs/c.txt", "ccc".getBytes(StandardCharsets.UTF_8)).statusCode());

    HttpResponse<byte[]> vItem = send("viewobject?cdaction=GetItem&param=vo/docs/b.xml", null);
    assertEquals(200, vItem.statusCode());
    assertTrue(vItem.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
    assertTrue(text(vItem).startsWith("<dataItem xmlns=\"scenari\" wsp=\"vo\"><item uri=\"/docs/b.xml\" status=\"1\"")
        && text(vItem).contains("<res len=\"" + vDoc.length + "\" updt="), text(vItem));
    String vDef = text(send("viewobject?param=vo/docs/c.txt", null));
    assertTrue(vDef.startsWith("<itemDef xmlns=\"scenari\" sp=\"docs\" cd=\"c.txt\"") && vDef.contains("status=\"1\""), vDef);

    HttpResponse<byte[]> vDown = send("viewobject?cdaction=Download&param=vo/docs/b.xml", null);
    assertEquals(200, vDown.statusCode());
    assertArrayEquals(vDoc, vDown.body());
    assertEquals("attachment;filename=b.xml", vDown.headers().firstValue("Content-Disposition").orElse(null));
    assertEquals("ccc", text(send("viewobject?cdaction=Download&param=vo/docs/c.txt", null)));

    assertEquals(404, send("viewobject?cdaction=Download&param=vo/docs/none.xml", null).statusCode());
    HttpResponse<byte[]> vUnknownWsp = send("viewobject?cdaction=GetItem&param=none/docs/b.xml", null);
    assertEquals(500, vUnknownWsp.statusCode());
    assertTrue(text(vUnknownWsp).contains("text=\"Le workspace 'none' est inconnu.\""), text(vUnknownWsp));
  }
}
