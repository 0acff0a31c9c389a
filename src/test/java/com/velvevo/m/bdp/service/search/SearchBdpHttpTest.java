package com.velvevo.m.bdp.service.search;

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
 * The item search of the previous generation (searchbdp) over HTTP on a workspace of the file
 * repository made by the test: that repository has no search of this generation (its first-commit
 * copies give none), so the service answers its error document, for a workspace as for the whole
 * repository.
 */
class SearchBdpHttpTest {

  static Server sServer;

  static HttpClient sClient = HttpClient.newHttpClient();

  static String sBase;

  static HttpResponse<String> send(String pQuery, byte[] pBody) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8)));
    if (pBody != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofByteArray(pBody));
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
  void searchOnTheFileRepositoryAnswersAnErrorDocument() throws Exception {
    assertEquals(200, send("adminwsp?cdaction=CreateWsp&param=searchbdp1", new byte[0]).statusCode());
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=searchbdp1&refUri=/docs/a.txt", "hello".getBytes(StandardCharsets.UTF_8)).statusCode());

    String vQuery = "searchbdp?cdaction=Exec&param=" + java.net.URLEncoder.encode("<request wsp='searchbdp1' maxLines='5'><exp type='code'/></request>", StandardCharsets.UTF_8);
    HttpResponse<String> vWsp = send(vQuery, null);
    assertEquals(200, vWsp.statusCode());
    assertTrue(vWsp.body().contains("<error><message>Une erreur est survenue lors de la recherche."), vWsp.body());
    assertTrue(vWsp.body().contains("Cette implémentation ne gère pas la recherche."), vWsp.body());

    String vRepos = send(vQuery.replace("searchbdp1", "nosuch"), null).body();
    assertTrue(vRepos.contains("Cette implémentation ne gère pas de repository."), vRepos);
  }
}
