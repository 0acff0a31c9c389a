package com.velvevo.m.bdp.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.univers.HUniversMgr;

import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The universe spaces of the repositories. The space Bdp (HRootSourceBdpLoader on the repository repos) read by the file service
 * bdpFile: the item /docs/a.txt of the workspace bdp1, reached through WSourceBdpRoot,
 * WSourceBdpSpace and WSourceBdpItem. The space PubWsp (HRootSourcePubFs2Loader on reposList) read by
 * the file service pubFile: a file of the generation folder of the workspace pub1.
 */
class SourceBdpHttpTest {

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
  static void startJetty() throws Exception {
    Path vData = Files.createTempDirectory("srcbdp");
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
  void anItemOfAWorkspaceIsReadThroughTheBdpSpace() throws Exception {
    assertEquals(200, send("PUT", "adminwsp?cdaction=CreateWsp&param=bdp1", null).statusCode());
    send("PUT", "wspsrc?cdaction=PutSrc&param=bdp1&refUri=/docs/a.txt", "read through Bdp", "Content-Type", "application/octet-stream");

    HttpResponse<String> vGet = send("GET", "bdpFile", null);
    assertEquals(200, vGet.statusCode());
    assertEquals("read through Bdp", vGet.body());
  }

  @Test
  void aGenerationOfAWorkspaceIsReadThroughThePubSpace() throws Exception {
    send("PUT", "adminwspList?cdaction=Create&param=pub1", "<wspType uri='t' title='T'/>", "Content-Type", "application/octet-stream");
    HRepositoryFs2 vRepos = (HRepositoryFs2) ((WServiceRepos) HUniversMgr.hGetUnivers("main").hGetService("reposList")).hGetRepository();
    Path vGen = Path.of(vRepos.wGetWspHandler("pub1").fPathGeneration);
    Files.createDirectories(vGen);
    Files.writeString(vGen.resolve("index.html"), "<p>generated</p>");

    HttpResponse<String> vGet = send("GET", "pubFile", null);
    assertEquals(200, vGet.statusCode());
    assertEquals("<p>generated</p>", vGet.body());
  }
}
