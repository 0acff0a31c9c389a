package com.velvevo.i.ihmcms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.univers.HUniversMgr;

import java.io.StringWriter;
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
 * The result pages of com.velvevo.i.ihmcms on the shipped web application: the service homebdp
 * forwards to its page /serv/homebdp/root.jsp (HRoot), which lists the workspaces of the repository;
 * the free service listss to HListSs; publication urls come from the universe's http-servlet context.
 */
class IhmcmsPagesHttpTest {

  static Server sServer;

  static HttpClient sClient = HttpClient.newHttpClient();

  static String sBase;

  static HttpResponse<String> send(String pQuery, String pBody) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8)));
    if (pBody != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofString(pBody));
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
  void homeListsTheWorkspaces() throws Exception {
    HttpResponse<String> vBefore = send("homebdp", null);
    assertEquals(200, vBefore.statusCode(), vBefore.body());
    assertTrue(vBefore.body().contains("<wsps xmlns=\"scenari\">") && !vBefore.body().contains("home1"), vBefore.body());
    assertEquals("no-cache", vBefore.headers().firstValue("Cache-Control").orElse(null));
    for (String vCode : new String[] { "home1", "home2" }) {
      assertEquals(200, send("adminwsp?cdaction=CreateWsp&param=" + vCode, "<wspType uri='doc_1' key='doc'/>").statusCode());
    }
    HttpResponse<String> vHome = send("homebdp?cdaction=Root", null);
    assertEquals(200, vHome.statusCode());
    assertTrue(vHome.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
    assertTrue(vHome.body().startsWith("<?xml") && vHome.body().contains("<wsp cd=\"home1\"/>") && vHome.body().contains("<wsp cd=\"home2\"/>"), vHome.body());
    // The free service listss shows its page HListSs: home1's type declares no item type with a XUL module.
    HttpResponse<String> vListSs = send("listss?param=home1", null);
    assertEquals(200, vListSs.statusCode());
    assertEquals("<listSs xmlns=\"scenari\"></listSs>", vListSs.body());
  }

  @Test
  void publicationUrlFromTheUniverseContext() throws Exception {
    IHDialog vDialog = HUniversMgr.hGetUnivers("main").hGetService("homebdp").hNewDialog();
    assertEquals("/pub/gen/a.html", HServletBase.hGetUrlPublication(vDialog, "gen/a.html"));
    assertEquals("/pub/gen/a.html", HServletBase.hGetUrlPublication(vDialog, "/gen/a.html"));
  }

  @Test
  void jsStringEscaped() throws Exception {
    StringWriter vOut = new StringWriter();
    HServletBase.hWriteJsString("it's \"a\"\\b\r\n\tz", vOut);
    assertEquals("it\\'s \\\"a\\\"\\\\b\\n\\tz", vOut.toString());
  }
}
