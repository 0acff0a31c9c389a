package eu.velvevo.wsp.service.cidprovider;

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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cid provider of the shipped universe (univers.xml) on an embedded Jetty: GetManifests answers
 * the declared hosts in json; an unknown action answers an error.
 */
class SvcCidProviderHttpTest {

  @Test
  void getManifestsListsTheDeclaredHosts(@TempDir Path pData) throws Exception {
    Files.createDirectories(pData.resolve("Acteur/ac/admin"));
    Files.copy(Path.of("src/main/webapp/WEB-INF/data/Acteur/ac/admin/acdef.xml"), pData.resolve("Acteur/ac/admin/acdef.xml"));
    System.setProperty("velvevo.data", pData.toString());
    Server vServer = new Server(0);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setResourceBase(Path.of("src/main/webapp").toAbsolutePath().toString());
    vWebApp.setContextPath("/");
    vWebApp.setParentLoaderPriority(true);
    vWebApp.setThrowUnavailableOnStartupException(true);
    vServer.setHandler(vWebApp);
    vServer.start();
    try {
      String vBase = "http://localhost:" + ((ServerConnector) vServer.getConnectors()[0]).getLocalPort() + "/s/main/u/cidProvider?cdaction=";
      String vAuth = "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8));
      HttpClient vClient = HttpClient.newHttpClient();
      HttpResponse<String> vResp = vClient.send(HttpRequest.newBuilder(URI.create(vBase + "GetManifests")).header("Authorization", vAuth).build(),
          HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      assertEquals(200, vResp.statusCode(), vResp.body());
      assertEquals("[{\"manifestUrl\":\"http://localhost:8080/cid/manifest.json\",\"is\":\"local\",\"use\":\"both\"}]", vResp.body().replaceAll("\\s", ""));
      vResp = vClient.send(HttpRequest.newBuilder(URI.create(vBase + "Nosuch")).header("Authorization", vAuth).build(),
          HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      assertTrue(vResp.statusCode() >= 400 && vResp.body().contains("Nosuch"), vResp.statusCode() + " " + vResp.body());
    } finally {
      vServer.stop();
      System.clearProperty("velvevo.data");
    }
  }
}
