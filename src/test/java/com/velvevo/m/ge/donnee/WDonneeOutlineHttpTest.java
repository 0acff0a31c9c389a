package com.velvevo.m.ge.donnee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The outline datum (type "outline") of the agent "plan" of the instance gen (shipped universe, sheet Source/fcgen):
 * read from plan under the group of pages, it lists the group and the pages it links, siblings of plan.
 * The navigation datum (type "navOutline") of the agent "haut" answers the url of the dialog its steps reach.
 */
class WDonneeOutlineHttpTest {

  static Server sServer;
  static String sAgentUrl;

  @BeforeAll
  static void startJetty() throws Exception {
    Path vFrom = Path.of("src/main/webapp/WEB-INF/data");
    Path vData = Files.createTempDirectory("outline");
    try (Stream<Path> vFiles = Files.walk(vFrom)) {
      for (Path vFile : (Iterable<Path>) vFiles::iterator) {
        Path vCopy = vData.resolve(vFrom.relativize(vFile).toString());
        if (Files.isDirectory(vFile)) Files.createDirectories(vCopy);
        else Files.copy(vFile, vCopy);
      }
    }
    System.setProperty("velvevo.data", vData.toString());
    sServer = new Server(0);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setResourceBase(Path.of("src/main/webapp").toAbsolutePath().toString());
    vWebApp.setContextPath("/");
    vWebApp.setParentLoaderPriority(true);
    sServer.setHandler(vWebApp);
    sServer.start();
    sAgentUrl = "http://127.0.0.1:" + ((ServerConnector) sServer.getConnectors()[0]).getLocalPort() + "/a/main/gen/";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    System.clearProperty("velvevo.data");
  }

  static HttpResponse<String> get(String pAgent) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(sAgentUrl + "@_root/@_root/" + pAgent))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8))).build(),
        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  /** The outline of plan, and the dialog that the steps of the navigation datum "haut" (navOutline) reach: the group. */
  @Test
  void outlineListsTheGroupAndItsPages() throws Exception {
    HttpResponse<String> vResp = get("plan");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertEquals("<treeContent><entry dialog=\"/@_root\" title=\"Publication\" position=\"parent\">"
        + "<entry dialog=\"/@_root/@_root/p1\" title=\"Feuille de style\" position=\"sibling\"></entry>"
        + "<entry dialog=\"/@_root/@_root/p2\" title=\"Accueil\" position=\"sibling\"></entry>"
        + "<entry dialog=\"/@_root/@_root/p3\" title=\"Document\" position=\"sibling\"></entry></entry></treeContent>", vResp.body());
    assertEquals("/@_root", get("haut").body());
  }
}
