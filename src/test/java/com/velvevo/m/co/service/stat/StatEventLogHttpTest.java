package com.velvevo.m.co.service.stat;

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
 * The services eventlog and stat of the shipped universe: the requests to eventlog are recorded in the
 * log files of its folder, stat counts them per value of their field "type" (stats/statdefs.xml) and
 * shows the result file of the day.
 */
class StatEventLogHttpTest {

  static Server sServer;

  static HttpClient sClient = HttpClient.newHttpClient();

  static String sBase;

  static HttpResponse<String> get(String pQuery) throws Exception {
    HttpRequest vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8))).build();
    return sClient.send(vReq, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty() throws Exception {
    // Not removed after the class: the universe main, loaded once, keeps the data folder of its first load.
    Path vData = Files.createTempDirectory("velvevo-data");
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
  void eventsCountedPerTypeInTheView() throws Exception {
    for (String vType : new String[] { "view", "edit", "view" }) {
      assertEquals(200, get("eventlog?type=" + vType + "&page=/a").statusCode());
    }
    // Refresh reads the closed log files only: the events are still in the file being written.
    assertEquals(200, get("stat?cdaction=Refresh").statusCode());
    assertEquals(404, get("stat?cdaction=ShowView&cdstat=events&cdview=xml").statusCode());
    assertEquals(200, get("stat?cdaction=RefreshToNow").statusCode());
    HttpResponse<String> vView = get("stat?cdaction=ShowView&cdstat=events&cdview=xml");
    assertEquals(200, vView.statusCode(), vView.body());
    assertTrue(vView.body().contains("<type v=\"view\"><nb occ=\"2\"/></type><type v=\"edit\"><nb occ=\"1\"/></type><total occ=\"3\"/>"), vView.body());
    assertEquals(404, get("stat?cdaction=ShowView&cdstat=nope&cdview=xml").statusCode());
  }
}
