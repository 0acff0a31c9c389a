package eu.velvevo.wsp.service.wspdiff;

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
 * The workspace diff service of the shipped web application on an embedded Jetty: two versions of
 * an item, in two workspaces, differ by the text of a paragraph and an added one; an item compared to
 * itself is identical; an unknown item answers an error.
 */
class SvcWspDiffHttpTest {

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
    for (String vWsp : new String[] {"v1", "v2"}) send("adminwsp?cdaction=CreateWsp&param=" + vWsp, "<wspType uri='doc_1' key='doc'/>");
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=v1&refUri=/d.xml", "<doc>\n  <p>un</p>\n  <p>deux</p>\n</doc>").statusCode());
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=v2&refUri=/d.xml", "<doc><p>un</p><p>trois</p><p>quatre</p></doc>").statusCode());
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    System.clearProperty("velvevo.data");
  }

  @Test
  void twoVersionsOfAnItemCompared() throws Exception {
    HttpResponse<String> vResp = send("wspDiff?param=v1&baseRefUri=/d.xml&candidateWsp=v2", null);
    assertEquals(200, vResp.statusCode(), vResp.body());
    String vDiff = vResp.body();
    assertTrue(vDiff.contains("<diff identical=\"false\">"), vDiff);
    assertTrue(vDiff.matches("(?s).*<change type=\"TEXT_VALUE\" basePath=\"/doc\\[1\\]/p\\[2\\]/text\\(\\)\\[1\\]\" baseValue=\"deux\"[^>]*candidateValue=\"trois\"/>.*"), vDiff);
    assertTrue(vDiff.contains("candidatePath=\"/doc[1]/p[3]\""), vDiff);

    String vSame = send("wspDiff?cdaction=Diff&param=v1&baseRefUri=/d.xml", null).body();
    assertTrue(vSame.contains("<diff identical=\"true\">") && !vSame.contains("<change"), vSame);
  }

  @Test
  void unknownItemAnsweredByAnError() throws Exception {
    HttpResponse<String> vResp = send("wspDiff?param=v1&baseRefUri=/d.xml&candidateRefUri=/none.xml", null);
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("none.xml"), vResp.body());
  }
}
