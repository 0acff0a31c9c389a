package eu.velvevo.wsp.service.hints;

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
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hints service of the shipped web application on an embedded Jetty, over HTTP: an item of a
 * workspace holds two links, one to a page of the same Jetty, one to a missing page; the remote
 * watcher, hints provider of the workspace, reports the first valid and the second unreachable,
 * anchored on their elements. An unknown item is answered by an error message.
 */
class SvcHintsHttpTest {

  static Server sServer;

  static HttpClient sClient = HttpClient.newHttpClient();

  static String sBase;

  /**
   * Every request carries Basic auth for admin. A body makes it a PUT; otherwise it is a GET.
   */
  static HttpResponse<String> send(String pQuery, byte[] pBody) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8)));
    if (pBody != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // The data folder must hold the admin account, and velvevo.data must be set, before the webapp
    // starts. stopJetty clears the property.
    Files.createDirectories(pData.resolve("Acteur/ac/admin"));
    Files.copy(Path.of("src/main/webapp/WEB-INF/data/Acteur/ac/admin/acdef.xml"), pData.resolve("Acteur/ac/admin/acdef.xml"));
    System.setProperty("velvevo.data", pData.toString());
    // Port 0: the port actually bound is read back after start.
    sServer = new Server(0);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setResourceBase(Path.of("src/main/webapp").toAbsolutePath().toString());
    vWebApp.setContextPath("/");
    // The webapp uses the test classpath's classes rather than its own.
    vWebApp.setParentLoaderPriority(true);
    // A failing webapp startup makes start() throw instead of leaving the context unavailable.
    vWebApp.setThrowUnavailableOnStartupException(true);
    // The remote side: one html page, anything else not found.
    Handler vRemote = new Handler.Abstract() {
      @Override
      public boolean handle(Request pReq, Response pResp, Callback pCallback) {
        // Returning false hands the request on to the next handler of the sequence, so none.html
        // is not served by this handler.
        if (!"/page.html".equals(Request.getPathInContext(pReq))) return false;
        pResp.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/html; charset=UTF-8");
        Content.Sink.write(pResp, true, "<html><body>page</body></html>", pCallback);
        return true;
      }
    };
    // The /remote context is tried first, and only then the webapp.
    sServer.setHandler(new Handler.Sequence(new ContextHandler(vRemote, "/remote"), vWebApp.get()));
    sServer.start();
    String vRoot = "http://localhost:" + ((ServerConnector) sServer.getConnectors()[0]).getLocalPort();
    sBase = vRoot + "/s/main/u/";
    send("adminwsp?cdaction=CreateWsp&param=hnt", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    // The first link sits inside a paragraph with a class attribute; the second is a direct child
    // of doc, after whitespace text nodes.
    String vItem = "<doc>\n  <p class=\"x\">Voir <a href=\"" + vRoot + "/remote/page.html\">la page</a>.</p>\n  <a href=\"" + vRoot + "/remote/none.html\"/>\n</doc>";
    HttpResponse<String> vPut = send("wspsrc?cdaction=PutSrc&param=hnt&refUri=/d.xml", vItem.getBytes(StandardCharsets.UTF_8));
    assertEquals(200, vPut.statusCode(), vPut.body());
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    System.clearProperty("velvevo.data");
  }

  @Test
  void linksOfAnItemReportedByTheRemoteWatcher() throws Exception {
    HttpResponse<String> vResp = send("hints?param=hnt&srcRef=/d.xml", null);
    assertEquals(200, vResp.statusCode(), vResp.body());
    // All whitespace is removed, so the checks ignore how the JSON is laid out.
    String vHints = vResp.body().replaceAll("\\s", "");
    assertTrue(vHints.contains("\"type\":\"hintListAnnot\"") && vHints.matches(".*\"families\":\\{\"url\":\\d+\\}.*"), vHints);
    // The link in the paragraph, then the missing page: their elements' ranks from the document down
    // (attributes first, then texts and elements).
    assertTrue(vHints.matches(".*\\{\"type\":\"hintAnnot\",\"id\":(\\d+),\"family\":\"url\",\"label\":\"valid\",\"start\":\\[0,1,2\\]\\},"
        + "\\{\"type\":\"hintAnnot\",\"id\":(?!\\1,)\\d+,\"family\":\"url\",\"label\":\"unreachable\",\"start\":\\[0,3\\]\\}\\].*"), vHints);

    // Another family asked: the remote watcher has nothing to say.
    String vOther = send("hints?param=hnt&srcRef=/d.xml&families=spell", null).body().replaceAll("\\s", "");
    assertTrue(vOther.contains("\"families\":{\"spell\"") && vOther.contains("\"list\":[]"), vOther);
  }

  /** An item without whitespace between its elements: each link is anchored in its own paragraph. */
  @Test
  void anchorsCountOnlyTheChildrenOfTheText() throws Exception {
    // The server root, i.e. sBase without its /s/main/u/ path.
    String vRoot = sBase.substring(0, sBase.indexOf("/s/"));
    String vItem = "<doc><p>a</p><p><a href=\"" + vRoot + "/remote/page.html\"/></p><p>b<a href=\"" + vRoot + "/remote/none.html\"/></p></doc>";
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=hnt&refUri=/e.xml", vItem.getBytes(StandardCharsets.UTF_8)).statusCode());
    String vHints = send("hints?param=hnt&srcRef=/e.xml", null).body().replaceAll("\\s", "");
    // Worked example: with no whitespace, the second p is rank 1 and its a is 0. In the third p,
    // the text "b" is 0 and the a is 1.
    assertTrue(vHints.contains("\"label\":\"valid\",\"start\":[0,1,0]}") && vHints.contains("\"label\":\"unreachable\",\"start\":[0,2,1]}"), vHints);
  }

  @Test
  void unknownItemAnsweredByAnError() throws Exception {
    HttpResponse<String> vResp = send("hints?param=hnt&srcRef=/none.xml", null);
    assertEquals(500, vResp.statusCode());
    assertFalse(vResp.body().contains("\tat "), vResp.body());
    assertTrue(vResp.body().contains("none.xml"), vResp.body());
  }
}
