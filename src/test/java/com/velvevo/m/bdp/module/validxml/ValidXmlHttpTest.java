package com.velvevo.m.bdp.module.validxml;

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
 * The validxml module of the shipped item type note.ss.xml (*.note.xml, DTD /~system/note.dtd): a
 * note put by wspsrc that breaks the DTD is saved in error with the validator's message, a valid one
 * without problem, one without XML declaration with the declared warning (viewobject GetItem).
 */
class ValidXmlHttpTest {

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
  void notesAreValidatedAgainstTheirDtd() throws Exception {
    assertEquals(200, send("PUT", "adminwsp?cdaction=CreateWsp&param=beta", null).statusCode());
    String[][] vNotes = { { "good", "<?xml version='1.0'?><note><title>T</title><para>p</para></note>" },
        { "bad", "<?xml version='1.0'?><note><para>p</para></note>" }, { "nodecl", "<note><title>T</title></note>" } };
    for (String[] vNote : vNotes) {
      send("PUT", "wspsrc?cdaction=PutSrc&param=beta&refUri=/notes/" + vNote[0] + ".note.xml", vNote[1], "Content-Type", "application/octet-stream");
    }
    String vGood = send("GET", "viewobject?cdaction=GetItem&param=beta/notes/good.note.xml", null).body();
    assertTrue(vGood.contains("status=\"1\"") && !vGood.contains("<pb "), vGood);
    String vBad = send("GET", "viewobject?cdaction=GetItem&param=beta/notes/bad.note.xml", null).body();
    assertTrue(vBad.contains("status=\"3\"") && vBad.contains("(title,para*)"), vBad);
    String vNoDecl = send("GET", "viewobject?cdaction=GetItem&param=beta/notes/nodecl.note.xml", null).body();
    assertTrue(vNoDecl.contains("status=\"2\"") && vNoDecl.contains("system.module.validxml.nodecl"), vNoDecl);
  }
}
