package com.velvevo.m.builder.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.univers.HUniversMgr;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * L'agent callGen "compiler" de l'instance m1 (prescription "model" de l'univers gen livré) lance le générateur de
 * modèle sur les sources du modèle (gen/Source/model) : la page es contents.rdf, la feuille du générateur "web" que
 * lie linksGenerators, puis le paquet monmodele.wsppack (xpi, jar d'installation) dans build/ de sa destination.
 */
class ModelGeneratorHttpTest {

  static Server sServer;
  static String sUrl;
  static Path sData;

  /**
   * Files.walk visits a folder before its content, so each folder exists before its files are
   * copied. The relative path goes through toString so it resolves on pTo's file system.
   */
  static void copy(Path pFrom, Path pTo) throws Exception {
    try (Stream<Path> vFiles = Files.walk(pFrom)) {
      for (Path vFile : (Iterable<Path>) vFiles::iterator) {
        Path vCopy = pTo.resolve(pFrom.relativize(vFile).toString());
        if (Files.isDirectory(vFile)) Files.createDirectories(vCopy);
        else Files.copy(vFile, vCopy);
      }
    }
  }

  /** L'entrée pName de l'archive pZip. */
  static byte[] entry(byte[] pZip, String pName) throws Exception {
    // Entries are scanned in order and the first match is returned. Calling this again on the
    // returned bytes opens nested archives.
    try (ZipInputStream vZip = new ZipInputStream(new ByteArrayInputStream(pZip))) {
      for (ZipEntry vEntry; (vEntry = vZip.getNextEntry()) != null;) {
        if (vEntry.getName().equals(pName)) return vZip.readAllBytes();
      }
    }
    throw new AssertionError(pName + " absent");
  }

  @BeforeAll
  static void startJetty() throws Exception {
    sData = Files.createTempDirectory("velvevo-model");
    // All of the webapp's data: the other universes, loaded once per JVM, may be loaded from here.
    copy(Path.of("src/main/webapp/WEB-INF/data"), sData);
    // The property must be set before the server starts so the webapp takes its data from the
    // copy.
    System.setProperty("velvevo.data", sData.toString());
    sServer = new Server();
    ServerConnector vConnector = new ServerConnector(sServer);
    vConnector.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, read back once the server has started.
    vConnector.setPort(0);
    sServer.addConnector(vConnector);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setContextPath("/");
    vWebApp.setWar("src/main/webapp");
    // With parent priority, the webapp shares this test's classes and so its HUniversMgr; the
    // unload below then reaches the server's universes.
    vWebApp.setParentLoaderPriority(true);
    sServer.setHandler(vWebApp);
    sServer.start();
    // Universes live once per JVM: "gen" is reloaded from this data folder at its next request.
    HUniversMgr.hUnloadUnivers("gen");
    sUrl = "http://127.0.0.1:" + vConnector.getLocalPort() + "/a/gen/";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    // Unloaded again so later test classes do not find gen still pointing at this temporary
    // folder.
    HUniversMgr.hUnloadUnivers("gen");
    System.clearProperty("velvevo.data");
  }

  static HttpResponse<String> get(String pPath) throws Exception {
    // Each request authenticates as admin with Basic authentication.
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(sUrl + pPath))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8))).build(),
        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @Test
  void compilesTheModelIntoItsPack() throws Exception {
    HttpResponse<String> vResp = get("m1/compiler");
    assertEquals(200, vResp.statusCode(), vResp.body());
    // The agent answers its status as plain text; status=2 is the outcome this test expects.
    assertEquals("status=2", vResp.body().trim());
    Path vDest = sData.resolve("gen/Publication/model");
    String vRdf = "<page code=\"contents.rdf\">Contenus</page>";
    assertEquals(vRdf, Files.readString(vDest.resolve("es/content/monmodele/contents.rdf")));
    assertEquals("<page code=\"behaviorSheet\">Feuille du générateur web</page>", Files.readString(vDest.resolve("gen/web/sheet.xml")));
    byte[] vPack = Files.readAllBytes(vDest.resolve("build/monmodele.wsppack"));
    // Three archive levels: the pack holds the xpi, which holds the chrome jar, which holds
    // contents.rdf.
    byte[] vChromeJar = entry(entry(vPack, "monmodele.xpi"), "chrome/monmodele.jar");
    assertEquals(vRdf, new String(entry(vChromeJar, "content/monmodele/contents.rdf"), StandardCharsets.UTF_8));
    byte[] vInstall = entry(vPack, "monmodele_install.jar");
    String vRes = new String(entry(vInstall, "installResScenari.xml"), StandardCharsets.UTF_8);
    assertTrue(vRes.contains("<res key=\"monmodele.gen.web\"><version num=\"1.0.0\" url=\"gen/web.jar\""), vRes);
    // wspType lists the model's generators through the XPath function listGenerators().
    assertEquals("<wspType code=\"monmodele\" generators=\"web\"/>", new String(entry(entry(vInstall, "wsptype.jar"), "wsptype.xml"), StandardCharsets.UTF_8));
    // Only the length of the packed sheet is compared with the generated file.
    assertEquals(vDest.resolve("gen/web/sheet.xml").toFile().length(), entry(entry(vInstall, "gen/web.jar"), "sheet.xml").length);
  }

  /** Sans les sources du modèle, la compilation répond une erreur, pas une trace de pile. */
  @Test
  void aMissingModelAnswersAnError() throws Exception {
    Path vModel = sData.resolve("gen/Source/model");
    Path vAway = sData.resolve("gen/Source/model.away");
    // The model is put back in finally so the other test still finds it, whatever the order the
    // tests run in.
    Files.move(vModel, vAway);
    try {
      HttpResponse<String> vResp = get("m1/compiler");
      assertEquals(500, vResp.statusCode());
      // The missing-model error is a 500 with an error message and no stack trace.
      assertTrue(vResp.body().contains("<message type=\"Error\"") && vResp.body().contains("est introuvable") && !vResp.body().contains("\tat "), vResp.body());
    } finally {
      Files.move(vAway, vModel);
    }
  }
}
