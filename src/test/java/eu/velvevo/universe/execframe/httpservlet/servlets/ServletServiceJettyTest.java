/*
 * Starts a single embedded Jetty for the whole class. It serves src/main/webapp at the root path
 * on a free loopback port, with velvevo.data pointing at a temporary copy of the webapp's data
 * folder. Each test sends a request with Basic authentication through one shared HttpClient and
 * checks the status, headers and body: ping, writing and reading back a file, quit, a wrong
 * password, and the agent servlet. The tests share server state, including the file written by the
 * write test.
 */
package eu.velvevo.universe.execframe.httpservlet.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicSrcNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
 * Les servlets de src/main/webapp (web.xml, init.xml, univers.xml) dans un Jetty embarqué, le dossier des données
 * (propriété velvevo.data) étant une copie temporaire de celui de la webapp (acteurs, fiches de comportement).
 */
class ServletServiceJettyTest {

  static final String WEBAPP = "src/main/webapp";
  static final String USER = "admin";
  static final String PASSWORD = "velvevo";

  static Server sServer;
  static String sBaseUrl;
  static String sAgentUrl;
  static HttpClient sClient = HttpClient.newHttpClient();

  @BeforeAll
  static void startJetty() throws Exception {
    // velvevo.data must be set before the server starts so that the webapp works on the temporary
    // copy and the repository's own data folder stays unchanged.
    Path vData = Files.createTempDirectory("velvevo-data");
    Path vWebData = Paths.get(WEBAPP, "WEB-INF", "data");
    copy(vWebData, vData);
    System.setProperty("velvevo.data", vData.toString());

    sServer = new Server();
    ServerConnector vConnector = new ServerConnector(sServer);
    vConnector.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port; getLocalPort reads it back once the server has
    // started.
    vConnector.setPort(0);
    sServer.addConnector(vConnector);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setContextPath("/");
    vWebApp.setWar(WEBAPP);
    // With parent loader priority, the webapp's classes come from the test's class loader first,
    // so HUniversMgr below shares the static state of the universe that the webapp loaded.
    vWebApp.setParentLoaderPriority(true);
    // Adds Jasper so that the webapp's JSPs can be compiled and served.
    vWebApp.addServletContainerInitializer(new JettyJasperInitializer());
    sServer.setHandler(vWebApp);
    sServer.start();
    // The universe is loaded once per JVM, by the first Jetty test, from its own data folder: the
    // behaviour sheets of the agents are put in the Source espace of the universe that serves.
    ISrcNode vSource = HUniversMgr.hGetUnivers("main").hGetEspace("Source");
    // The cast assumes that the Source espace is file based, which gives its folder on disk.
    Path vSheets = ((FsBasicSrcNode) vSource).getSrcSystem().getRoot().toPath();
    // Copies only when the sheets are missing; Files.copy would throw FileAlreadyExistsException
    // if files were already there.
    if (!Files.exists(vSheets.resolve("fc/_root.xml"))) copy(vWebData.resolve("Source"), vSheets);
    // Service urls sit under /s/main/u/ and agent urls under /a/main/, on the port that was
    // picked.
    sBaseUrl = "http://127.0.0.1:" + vConnector.getLocalPort() + "/s/main/u/";
    sAgentUrl = "http://127.0.0.1:" + vConnector.getLocalPort() + "/a/main/";
  }

  static void copy(Path pFrom, Path pTo) throws Exception {
    // The stream is closed by the try block; Files.walk visits a folder before its entries, so
    // each folder exists before files are copied into it.
    try (Stream<Path> vFiles = Files.walk(pFrom)) {
      for (Path vFile : (Iterable<Path>) vFiles::iterator) {
        Path vCopy = pTo.resolve(pFrom.relativize(vFile).toString());
        if (Files.isDirectory(vFile)) Files.createDirectories(vCopy);
        else Files.copy(vFile, vCopy);
      }
    }
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
  }

  static HttpRequest.Builder request(String pPath, String pPassword) {
    // The Basic header value is "user:password" in UTF-8, encoded in Base64.
    String vAuth = Base64.getEncoder().encodeToString((USER + ":" + pPassword).getBytes(StandardCharsets.UTF_8));
    return HttpRequest.newBuilder(URI.create(sBaseUrl + pPath)).header("Authorization", "Basic " + vAuth);
  }

  static HttpResponse<String> send(HttpRequest.Builder pRequest) throws Exception {
    // The body is decoded as UTF-8 so that accented text compares exactly.
    return sClient.send(pRequest.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @Test
  void pingAnswersOk() throws Exception {
    HttpResponse<String> vResp = send(request("ping", PASSWORD));
    assertEquals(200, vResp.statusCode());
    assertEquals("ok", vResp.body());
  }

  @Test
  void fileWrittenThenReadBack() throws Exception {
    // Accents, a newline, "&" and "<" check that form decoding and the file round trip keep the
    // text unchanged.
    String vText = "première ligne\nseconde ligne & <fin>\n";
    HttpResponse<String> vWrite = send(request("notes?cdaction=Write", PASSWORD)
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("data=" + URLEncoder.encode(vText, StandardCharsets.UTF_8))));
    assertEquals(200, vWrite.statusCode());
    HttpResponse<String> vRead = send(request("notes", PASSWORD));
    assertEquals(200, vRead.statusCode());
    assertEquals(vText, vRead.body());
  }

  @Test
  void quitEndsTheSessionAndRedirects() throws Exception {
    HttpResponse<String> vResp = send(request("quit", PASSWORD));
    // The client made by newHttpClient does not follow redirects, so the 302 and its Location
    // header stay visible.
    assertEquals(302, vResp.statusCode());
    assertTrue(vResp.headers().firstValue("Location").orElse("").endsWith("/s/main/u/homebdp?cdaction=Root"));
  }

  @Test
  void wrongPasswordAnswers401() throws Exception {
    HttpResponse<String> vResp = send(request("ping", "wrong"));
    assertEquals(401, vResp.statusCode());
    // The 401 must come with a challenge header.
    assertNotNull(vResp.headers().firstValue("WWW-Authenticate").orElse(null));
  }

  /** ServletAgent : l'agent salut de l'instance i1 répond sa page ; une instance ou un agent inconnu, un message d'erreur xml. */
  @Test
  void agentOfInstanceAnswersItsPageAndUnknownOnesAnXmlError() throws Exception {
    // Reuses the builder for its Authorization header and replaces only the uri with an agent url.
    HttpResponse<String> vResp = send(request("", PASSWORD).uri(URI.create(sAgentUrl + "i1/salut")));
    assertEquals(200, vResp.statusCode());
    assertEquals("Salut & bienvenue", vResp.body());
    // First an unknown instance, then an unknown agent of a known instance; both must name 'nope'
    // in an XML error.
    for (String vPath : new String[] {"nope/salut", "i1/nope"}) {
      vResp = send(request("", PASSWORD).uri(URI.create(sAgentUrl + vPath)));
      assertEquals(500, vResp.statusCode(), vPath);
      assertTrue(vResp.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"), vPath);
      assertTrue(vResp.body().startsWith("<?xml") && vResp.body().contains("'nope'"), vResp.body());
      // A tab followed by "at " starts a stack trace line, and none may appear in the body.
      assertFalse(vResp.body().contains("\tat "), vResp.body());
    }
  }
}
