package eu.velvevo.wsp.service.cidprovider;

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
 * The cid provider of the shipped universe (univers.xml) on an embedded Jetty: GetManifests answers
 * the declared hosts in json, those that its filter keeps when it has one; an unknown action answers
 * an error.
 */
class SvcCidProviderHttpTest {

  static Server sServer;

  static String sBase;

  static HttpResponse<String> send(String pQuery) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8))).build(),
        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  static String hostsFor(String pFilter) throws Exception {
    HttpResponse<String> vResp = send("GetManifests&filter=" + URLEncoder.encode(pFilter, StandardCharsets.UTF_8));
    assertEquals(200, vResp.statusCode(), vResp.body());
    return vResp.body().replaceAll("\\s", "");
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
    sBase = "http://localhost:" + ((ServerConnector) sServer.getConnectors()[0]).getLocalPort() + "/s/main/u/cidProvider?cdaction=";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    System.clearProperty("velvevo.data");
  }

  @Test
  void getManifestsListsTheDeclaredHosts() throws Exception {
    HttpResponse<String> vResp = send("GetManifests");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertEquals("[{\"manifestUrl\":\"http://localhost:8080/cid/manifest.json\",\"is\":\"local\",\"use\":\"both\"},"
        + "{\"manifestUrl\":\"http://localhost:8080/pub/manifest.json\",\"is\":\"pub\",\"use\":\"gen\"}]", vResp.body().replaceAll("\\s", ""));
    vResp = send("Nosuch");
    assertTrue(vResp.statusCode() >= 400 && vResp.body().contains("Nosuch"), vResp.statusCode() + " " + vResp.body());
  }

  @Test
  void getManifestsFilteredByResourceAndManifestUrl() throws Exception {
    String vLocal = "[{\"manifestUrl\":\"http://localhost:8080/cid/manifest.json\",\"is\":\"local\",\"use\":\"both\"}]";
    String vPub = "[{\"manifestUrl\":\"http://localhost:8080/pub/manifest.json\",\"is\":\"pub\",\"use\":\"gen\"}]";
    // Under the alias, then under the alias's former base url.
    assertEquals(vPub, hostsFor("{\"forResUrl\":\"local:pub/a.png\"}"));
    assertEquals(vLocal, hostsFor("{\"forResUrl\":\"http://localhost:8081/cid/a.png\"}"));
    assertEquals(vPub, hostsFor("{\"url\":\"http://localhost:8081/pub/manifest.json\"}"));
    assertEquals("[]", hostsFor("{\"forResUrl\":\"http://localhost:8080/other/a.png\"}"));
    assertEquals(vLocal, hostsFor("{\"or\":[{\"is\":\"local\"},{\"is\":\"none\"}],\"use\":\"export\"}"));
  }
}
