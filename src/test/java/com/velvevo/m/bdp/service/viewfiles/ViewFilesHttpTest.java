package com.velvevo.m.bdp.service.viewfiles;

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
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The files of a workspace of the repository repos seen through the service viewfiles of the
 * shipped web application: two files put in a space by wspsrc are listed by PROPFIND and read by
 * GET, and by the page of the service (HViewFiles); a file written by PUT lands in the workspace
 * and DELETE removes it; an unknown workspace answers an error without a
 * stack trace.
 */
class ViewFilesHttpTest {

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
  void filesOfAWorkspaceAreListedAndRead() throws Exception {
    assertEquals(200, send("PUT", "adminwsp?cdaction=CreateWsp&param=alpha", null).statusCode());
    for (String vName : new String[] { "a.txt", "b.txt" }) {
      send("PUT", "wspsrc?cdaction=PutSrc&param=alpha&refUri=/docs/" + vName, "content of " + vName, "Content-Type", "application/octet-stream");
    }

    HttpResponse<String> vList = send("PROPFIND", "viewfiles/alpha/docs", null, "Depth", "1");
    assertEquals(207, vList.statusCode());
    assertTrue(vList.body().contains("viewfiles/alpha/docs/a.txt</href>"), vList.body());
    assertTrue(vList.body().contains("viewfiles/alpha/docs/b.txt</href>"), vList.body());
    assertTrue(send("PROPFIND", "viewfiles/alpha/", null, "Depth", "1").body().contains("viewfiles/alpha/docs</href>"));

    HttpResponse<String> vGet = send("GET", "viewfiles/alpha/docs/b.txt", null);
    assertEquals(200, vGet.statusCode());
    assertEquals("content of b.txt", vGet.body());

    assertEquals(201, send("PUT", "viewfiles/alpha/docs/c.txt", "written by viewfiles").statusCode());
    assertEquals("written by viewfiles", send("GET", "wspsrc?cdaction=GetSrc&param=alpha&refUri=/docs/c.txt&format=stream", null).body());
    assertEquals(204, send("DELETE", "viewfiles/alpha/docs/c.txt", null).statusCode());
    assertEquals(404, send("GET", "viewfiles/alpha/docs/c.txt", null).statusCode());

    String vPage = send("GET", "viewfiles?cdaction=PROPFIND_ALL&PathRes=/alpha/docs", null).body();
    assertTrue(vPage.contains("nm:\"a.txt\"") && vPage.contains("nm:\"b.txt\""), vPage);

    HttpResponse<String> vUnknown = send("PROPFIND", "viewfiles/nosuch/docs", null, "Depth", "1");
    assertTrue(vUnknown.statusCode() >= 400, "" + vUnknown.statusCode());
    assertFalse(vUnknown.body().contains("\tat "), vUnknown.body());
  }
}
