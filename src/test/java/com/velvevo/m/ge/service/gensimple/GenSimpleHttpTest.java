package com.velvevo.m.ge.service.gensimple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.univers.HUniversMgr;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import org.eclipse.jetty.ee8.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Le service gensimple de la prescription "pub" de l'univers gen livré (univers-gen.xml, dossier gen des données) : le
 * générateur multi support produit, depuis l'IHM /ihm et le contenu de la prescription, la page xsl p1 et la page WebMacro p2 (leurs éléments reçoivent un
 * id), à la racine de la destination puis pour le support "m" (déclinaison ~m d'un modèle).
 */
class GenSimpleHttpTest {

  static Server sServer;
  static String sUrl;
  static Path sData;

  static void write(Path pFile, String pText) throws Exception {
    Files.createDirectories(pFile.getParent());
    Files.writeString(pFile, pText);
  }

  static void copy(Path pFrom, Path pTo) throws Exception {
    try (Stream<Path> vFiles = Files.walk(pFrom)) {
      for (Path vFile : (Iterable<Path>) vFiles::iterator) {
        Path vCopy = pTo.resolve(pFrom.relativize(vFile).toString());
        if (Files.isDirectory(vFile)) Files.createDirectories(vCopy);
        else Files.copy(vFile, vCopy);
      }
    }
  }

  static long count(Path pDir) throws Exception {
    if (!Files.isDirectory(pDir)) return 0;
    try (Stream<Path> vFiles = Files.list(pDir)) {
      return vFiles.count();
    }
  }

  @BeforeAll
  static void startJetty() throws Exception {
    sData = Files.createTempDirectory("velvevo-gensimple");
    // All of the webapp's data: the other universes, loaded once per JVM, may be loaded from here.
    copy(Path.of("src/main/webapp/WEB-INF/data"), sData);
    // Le support "m" : son index, ses modèles (la déclinaison ~m de page.html.wm) dans site/_multisupport.
    Path vIhm = sData.resolve("gen/Source/ihm");
    write(vIhm.resolve("init.properties"), "multisupport.m=Mobile\n");
    copy(vIhm.resolve("site/_modeles"), vIhm.resolve("site/_multisupport/_modeles"));
    Files.delete(vIhm.resolve("site/_multisupport/_modeles/page.html.wm"));
    write(vIhm.resolve("site/_multisupport/_modeles/page~m.html.wm"), "<p id=\"$vDialog.generateId()\">mobile</p>");
    Files.copy(vIhm.resolve("site/index.html.wm"), vIhm.resolve("site/_multisupport/index.html.wm"));
    System.setProperty("velvevo.data", sData.toString());
    sServer = new Server();
    ServerConnector vConnector = new ServerConnector(sServer);
    vConnector.setHost("127.0.0.1");
    vConnector.setPort(0);
    sServer.addConnector(vConnector);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setContextPath("/");
    vWebApp.setWar("src/main/webapp");
    vWebApp.setParentLoaderPriority(true);
    vWebApp.addServletContainerInitializer(new JettyJasperInitializer());
    sServer.setHandler(vWebApp);
    sServer.start();
    // Universes live once per JVM: "gen" is reloaded from this data folder at its next request.
    HUniversMgr.hUnloadUnivers("gen");
    sUrl = "http://127.0.0.1:" + vConnector.getLocalPort() + "/s/gen/p/";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    HUniversMgr.hUnloadUnivers("gen");
    System.clearProperty("velvevo.data");
  }

  static HttpResponse<String> get(String pPath) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(sUrl + pPath))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8))).build(),
        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @Test
  void generatesTheXslAndWebMacroPagesWithIdsForTheSiteAndItsSupport() throws Exception {
    HttpResponse<String> vResp = get("pub/gensimple?cdaction=Generer");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertEquals("status=2", vResp.body().trim());
    Path vDest = sData.resolve("gen/Publication/gen/pub");
    assertEquals("<html><body><ul id=\"i0\"><li id=\"i1\">Un</li><li id=\"deux\">Deux</li></ul></body></html>", Files.readString(vDest.resolve("co/p1.html")));
    assertEquals("<html><head><title>Accueil</title></head><body><p id=\"i0\">1</p><p id=\"i1\">2</p></body></html>", Files.readString(vDest.resolve("co/p2.html")));
    assertTrue(Files.readString(vDest.resolve("index.html")).contains("ih.load('co/p1.html','xsl.html.wm')"));
    assertTrue(Files.readString(vDest.resolve("m/index.html")).contains("ih.load('co/p2.html','page.html.wm')"));
    assertEquals("<p id=\"i0\">mobile</p>", Files.readString(vDest.resolve("m/co/p2.html")));
    assertTrue(Files.readString(vDest.resolve("m/co/p1.html")).contains("<li id=\"deux\">Deux</li>"));
    assertEquals("status=2", get("pub/gensimple").body().trim());
    // La mise à jour de la prescription relit sa déclaration et ses feuilles ; ses traces sont rendues.
    vResp = get("pub/gensimple?cdaction=MajPrescription");
    assertTrue(vResp.body().contains("La prescription 'Publication' (code 'pub') a été mise a jour."), vResp.body());
  }

  /** Sans le modèle d'une page, la génération répond une erreur, pas une trace de pile ; de même pour une prescription inconnue. */
  @Test
  void aMissingPageModelOrPrescriptionAnswersAnError() throws Exception {
    Path vModel = sData.resolve("gen/Source/ihm/site/_modeles/page.html.wm");
    String vText = Files.readString(vModel);
    Files.delete(vModel);
    try {
      HttpResponse<String> vResp = get("pub/gensimple?cdaction=Generer");
      assertEquals(500, vResp.statusCode());
      assertTrue(vResp.body().contains("<message type=\"Error\"") && vResp.body().contains("Echec à la génération") && !vResp.body().contains("\tat "), vResp.body());
      assertEquals("status=4", get("pub/gensimple").body().trim());
      assertTrue(Files.readString(sData.resolve("gen/Publication/gen/pub/meta/~Traces.xml")).contains("Le modele &apos;page.html.wm&apos; est inconnu"));
    } finally {
      Files.writeString(vModel, vText);
    }
    HttpResponse<String> vResp = get("nosuch/gensimple?cdaction=Generer");
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Aucune prescription d'Id 'nosuch'") && !vResp.body().contains("\tat "), vResp.body());
  }

  /**
   * Quand la destination ne peut être verrouillée (le dossier de son verrou est un fichier), la génération échoue sans
   * laisser l'instance temporaire de la prescription dans l'espace Formations (in/pub/).
   */
  @Test
  void aGenerationWhoseDestinationCannotBeLockedLeavesNoInstance() throws Exception {
    Path vInstances = sData.resolve("gen/Formations/in/pub");
    Path vGen = sData.resolve("gen/Publication/gen");
    Path vAside = sData.resolve("gen/Publication/gen.aside");
    if (Files.exists(vGen)) Files.move(vGen, vAside);
    write(vGen, "");
    try {
      long vBefore = count(vInstances);
      assertEquals(500, get("pub/gensimple?cdaction=Generer").statusCode());
      assertEquals(vBefore, count(vInstances));
    } finally {
      Files.delete(vGen);
      if (Files.exists(vAside)) Files.move(vAside, vGen);
    }
  }
}
