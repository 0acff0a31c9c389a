package eu.velvevo.wsp.service.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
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
 * The history service of the shipped web application on an embedded Jetty, over HTTP: the trash of
 * a workspace listed, its purge searched through NodesInTrash leaving the live items in place; an
 * unknown workspace, and a live item given for permanent deletion, answered by an error.
 */
class SvcHistoryHttpTest {

  static Server sServer;

  static HttpClient sClient = HttpClient.newHttpClient();

  static String sBase;

  static HttpResponse<String> send(String pQuery, byte[] pBody) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8)));
    if (pBody != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  static String enc(String pValue) {
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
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
    send("adminwsp?cdaction=CreateWsp&param=hist", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    for (String vName : new String[] { "a", "b" }) {
      HttpResponse<String> vPut = send("wspsrc?cdaction=PutSrc&param=hist&refUri=/" + vName + ".xml", ("<doc><p>" + vName + "</p></doc>").getBytes(StandardCharsets.UTF_8));
      assertEquals(200, vPut.statusCode(), vPut.body());
    }
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    System.clearProperty("velvevo.data");
  }

  @Test
  void trashListedAndPurged() throws Exception {
    // ListTrashedNodes is the default action; the workspace root stands for the live node.
    HttpResponse<String> vList = send("history?param=hist&refUriLive=" + enc("/~air") + "&fields=srcUri", null);
    assertEquals(200, vList.statusCode(), vList.body());
    assertTrue(vList.headers().firstValue("Content-Type").orElse("").startsWith("application/json"), vList.headers().toString());
    assertTrue(vList.body().contains("\"liveNode\"") && vList.body().replaceAll("\\s", "").contains("\"histNodes\":[]"), vList.body());

    // The purge of the whole workspace searches its nodes in the trash: the live items stay.
    HttpResponse<String> vPurge = send("history?param=hist&cdaction=DeletePermanentlyAll", null);
    assertEquals(200, vPurge.statusCode(), vPurge.body());
    for (String vName : new String[] { "a", "b" }) {
      String vItem = send("wspsrc?cdaction=GetSrc&param=hist&refUri=/" + vName + ".xml&format=stream", null).body();
      assertTrue(vItem.contains("<p>" + vName + "</p>"), vItem);
    }
  }

  @Test
  void unknownWorkspaceAndLiveNodeAnsweredByAnError() throws Exception {
    HttpResponse<String> vResp = send("history?param=none&refUriLive=" + enc("/~air") + "&fields=srcUri", null);
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("none"), vResp.body());
    // A live item is neither in the history nor in the trash: it is not deleted permanently.
    vResp = send("history?param=hist&cdaction=DeletePermanently&refUris=" + enc("/a.xml"), null);
    assertEquals(500, vResp.statusCode(), vResp.body());
    assertTrue(vResp.body().contains("Fail to delete permanently") && vResp.body().contains("IRestorableNodeAspect"), vResp.body());
    assertTrue(send("wspsrc?cdaction=GetSrc&param=hist&refUri=/a.xml&format=stream", null).body().contains("<p>a</p>"));
  }
}
