package eu.velvevo.wsp.service.genpropsstored;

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
 * The stored generation props service of the shipped web application on an embedded Jetty: props
 * saved for two generator stacks of an item are read back, each its own; a stack with nothing stored
 * answers 204, and a stack code leaving the item's folder is refused.
 */
class SvcGenPropsStoredHttpTest {

  static Server sServer;

  static HttpClient sClient = HttpClient.newHttpClient();

  static String sBase;

  static HttpResponse<String> send(String pQuery, String pBody) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8)));
    if (pBody != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofString(pBody, StandardCharsets.UTF_8));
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
    send("adminwsp?cdaction=CreateWsp&param=gp", "<wspType uri='doc_1' key='doc'/>");
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=gp&refUri=/d.xml", "<doc><p>un</p></doc>").statusCode());
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    System.clearProperty("velvevo.data");
  }

  @Test
  void propsSavedThenReadBack() throws Exception {
    assertEquals(204, send("genPropsStored?param=gp&srcRef=/d.xml&codeGenStack=web", null).statusCode());
    assertEquals(200, send("genPropsStored?cdaction=SaveGenProps&param=gp&srcRef=/d.xml&codeGenStack=web", "{\"skin\":\"bleu\",\"lang\":\"fr\"}").statusCode());
    assertEquals(200, send("genPropsStored?cdaction=SaveGenProps&param=gp&srcRef=/d.xml&codeGenStack=pdf", "{\"skin\":\"gris\"}").statusCode());

    HttpResponse<String> vWeb = send("genPropsStored?cdaction=GetGenProps&param=gp&srcRef=/d.xml&codeGenStack=web", null);
    assertEquals(200, vWeb.statusCode());
    assertTrue(vWeb.headers().firstValue("Content-Type").orElse("").startsWith("application/json"), vWeb.headers().toString());
    assertEquals("{\"skin\":\"bleu\",\"lang\":\"fr\"}", vWeb.body());
    assertEquals("{\"skin\":\"gris\"}", send("genPropsStored?param=gp&srcRef=/d.xml&codeGenStack=pdf", null).body());
  }

  @Test
  void stackCodeOutsideTheItemRefused() throws Exception {
    HttpResponse<String> vResp = send("genPropsStored?cdaction=SaveGenProps&param=gp&srcRef=/d.xml&codeGenStack=..", "{}");
    assertEquals(500, vResp.statusCode(), vResp.body());
    assertTrue(vResp.body().contains("Forbidden CodeGenstack"), vResp.body());
  }
}
