package com.velvevo.m.ge.generator.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.eclipse.jetty.ee8.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * L'agent callGen "publier" de l'instance gen (univers livré, fiches Source/fcgen) lance le générateur Ant sur la
 * publication Pub du dossier des données : son build.xml (tâches transform, resultat et buildPage) extrait dans Dest un
 * fichier d'une archive, puis y produit la page xsl de l'agent p1, la page WebMacro de l'agent p2 et le document
 * OpenDocument de l'agent p3.
 */
class AntGeneratorJettyTest {

  static final String WEBAPP = "src/main/webapp";
  static Server sServer;
  static String sAgentUrl;
  static Path sData;

  @BeforeAll
  static void startJetty() throws Exception {
    // Each run works on a copy of the data folder, since the test rewrites templateList.xml and
    // generates into Dest.
    sData = Files.createTempDirectory("velvevo-gen");
    copy(Paths.get(WEBAPP, "WEB-INF", "data"), sData);
    // Set before the server starts so the webapp reads this copy. The test later reads the same
    // property to find Dest.
    System.setProperty("velvevo.data", sData.toString());
    sServer = new Server();
    ServerConnector vConnector = new ServerConnector(sServer);
    vConnector.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port. The bound port is only known after start, at
    // getLocalPort.
    vConnector.setPort(0);
    sServer.addConnector(vConnector);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setContextPath("/");
    vWebApp.setWar(WEBAPP);
    // The webapp's classes are looked up in the test's class path first.
    vWebApp.setParentLoaderPriority(true);
    vWebApp.addServletContainerInitializer(new JettyJasperInitializer());
    sServer.setHandler(vWebApp);
    sServer.start();
    sAgentUrl = "http://127.0.0.1:" + vConnector.getLocalPort() + "/a/main/";
  }

  /**
   * Files.walk yields a directory before its content, so each folder exists before its files are
   * copied. A file already at the target is kept, not overwritten.
   */
  static void copy(Path pFrom, Path pTo) throws Exception {
    try (Stream<Path> vFiles = Files.walk(pFrom)) {
      for (Path vFile : (Iterable<Path>) vFiles::iterator) {
        Path vCopy = pTo.resolve(pFrom.relativize(vFile).toString());
        if (Files.isDirectory(vFile)) Files.createDirectories(vCopy);
        else if (!Files.exists(vCopy)) Files.copy(vFile, vCopy);
      }
    }
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
  }

  static HttpResponse<String> get(String pPath) throws Exception {
    String vAuth = Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8));
    HttpRequest vReq = HttpRequest.newBuilder(URI.create(sAgentUrl + pPath)).header("Authorization", "Basic " + vAuth).build();
    return HttpClient.newHttpClient().send(vReq, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @Test
  void callGenAgentRunsTheAntBuildOfThePublication() throws Exception {
    HttpResponse<String> vResp = get("gen/publier");
    assertEquals(200, vResp.statusCode());
    // The agent's whole answer is the status line; trim drops the trailing line break.
    assertEquals("status=2", vResp.body().trim());
    Path vDest = Paths.get(System.getProperty("velvevo.data"), "Dest");
    assertEquals("Bonjour de la publication\n", Files.readString(vDest.resolve("b.txt")));
    String vXsl = Files.readString(vDest.resolve("p1.xsl"));
    assertTrue(vXsl.contains("<xsl:template match=\"/\"><p><xsl:value-of select=\".\"/></p></xsl:template>"), vXsl);
    String vHtml = Files.readString(vDest.resolve("p2.html"));
    assertTrue(vHtml.contains("<title>Accueil</title>") && vHtml.contains("<h1>p2</h1><p>1</p><p>2</p>"), vHtml);
    try (ZipFile vOd = new ZipFile(vDest.resolve("p3.odt").toFile())) {
      assertEquals("application/vnd.oasis.opendocument.text", new String(vOd.getInputStream(vOd.getEntry("mimetype")).readAllBytes(), StandardCharsets.UTF_8));
      assertTrue(new String(vOd.getInputStream(vOd.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8).contains("<text:p>Bonjour</text:p>"));
    }
    // Sans le modèle de page "wm", la génération échoue : une erreur, pas une trace de pile.
    Path vTemplates = Paths.get(System.getProperty("velvevo.data"), "Pub", "templateList.xml");
    // Removes each self-closing template element whose code attribute is "wm", written on one
    // line. The publication then has no page model for p2.
    Files.writeString(vTemplates, Files.readString(vTemplates).replaceAll("<template [^>]*code=\"wm\"[^>]*/>", ""));
    vResp = get("gen/publier");
    assertEquals(500, vResp.statusCode());
    // "\tat " starts each frame of a printed stack trace, so its absence shows the error came back
    // as a message only.
    assertTrue(vResp.body().startsWith("<?xml") && vResp.body().contains("<message type=\"Error\"") && !vResp.body().contains("\tat "), vResp.body());
  }

  /**
   * Appelé par son url, un agent de pages fait générer son instance (agent callGen que nomme le paramètre callGen de
   * sa classe de composant) et répond sa page ; un agent de pages inconnu répond un message d'erreur.
   */
  @Test
  void pageAgentAnswersItsPage() throws Exception {
    // Test order is not fixed, and the other test may have stripped the "wm" model, so the
    // original list is put back first.
    Files.copy(Paths.get(WEBAPP, "WEB-INF", "data", "Pub", "templateList.xml"), Paths.get(System.getProperty("velvevo.data"), "Pub", "templateList.xml"),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    // Without the old page, the answer can only come from a generation run by this request.
    Files.deleteIfExists(Paths.get(System.getProperty("velvevo.data"), "Dest", "p2.html"));
    HttpResponse<String> vResp = get("gen/p2");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertTrue(vResp.headers().firstValue("Content-Type").orElse("").startsWith("text/html"), vResp.headers().toString());
    assertTrue(vResp.body().contains("<title>Accueil</title>") && vResp.body().contains("<h1>p2</h1>"), vResp.body());
    vResp = get("gen/p9");
    assertEquals(500, vResp.statusCode());
    // The unknown agent's code appears quoted in the message.
    assertTrue(vResp.body().contains("<message type=\"Error\"") && vResp.body().contains("'p9'") && !vResp.body().contains("\tat "), vResp.body());
  }
}
