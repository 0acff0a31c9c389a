package com.velvevo.c.co.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jetty.ee8.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * La servlet de services de l'ancienne génération, en authentification basic, sur l'univers de la webapp livrée
 * (chargé par les servlets de web.xml) dans un Jetty embarqué : un service de l'univers écrit puis relu, un mot de
 * passe faux refusé.
 */
class EServletServiceJettyTest {

  static Server sServer;

  static HttpClient sClient = HttpClient.newHttpClient();

  static String sBase;

  /**
   * Every request carries Basic credentials for user admin; a non-null form turns the GET into a
   * url-encoded POST.
   */
  static HttpResponse<String> send(String pQuery, String pPassword, String pForm) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + pPassword).getBytes(StandardCharsets.UTF_8)));
    if (pForm != null) vReq.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(pForm));
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // Only acdef.xml of the admin actor is copied, which is what the Basic check of user admin
    // reads here.
    Files.createDirectories(pData.resolve("Acteur/ac/admin"));
    Files.copy(Path.of("src/main/webapp/WEB-INF/data/Acteur/ac/admin/acdef.xml"), pData.resolve("Acteur/ac/admin/acdef.xml"));
    System.setProperty("velvevo.data", pData.toString());
    // Port 0 lets Jetty pick a free port, read back from the first connector once the server has
    // started.
    sServer = new Server(0);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setResourceBase(Path.of("src/main/webapp").toAbsolutePath().toString());
    vWebApp.setContextPath("/");
    // Parent-first loading makes the webapp use the test class path, so the servlet class it loads
    // is the same one the test references.
    vWebApp.setParentLoaderPriority(true);
    // Adds the JSP initializer, so JSP pages of the webapp can run.
    vWebApp.addServletContainerInitializer(new JettyJasperInitializer());
    ServletHolder vHolder = vWebApp.addServlet(EServletService.class, "/e/*");
    vHolder.setInitParameter(EServletBase.PARAM_MODEAUTHENTIF, EServletBase.AUTH_REALMBASIC);
    vHolder.setInitParameter(EServletBase.PARAM_CONTROLECTX, EServletBase.CONTROLE_AUCUN);
    sServer.setHandler(vWebApp);
    sServer.start();
    sBase = "http://localhost:" + ((ServerConnector) sServer.getConnectors()[0]).getLocalPort() + "/e/main/u/";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    System.clearProperty("velvevo.data");
  }

  @Test
  void serviceAnsweredAndWrongPasswordRefused() throws Exception {
    // The ampersand, angle brackets, apostrophe and accented letters check that form encoding,
    // storage and the UTF-8 response keep the text byte for byte.
    String vText = "ligne & <fin> d'été\n";
    assertEquals(200, send("notes?cdaction=Write", "velvevo", "data=" + URLEncoder.encode(vText, StandardCharsets.UTF_8)).statusCode());
    HttpResponse<String> vRead = send("notes", "velvevo", null);
    assertEquals(200, vRead.statusCode());
    assertEquals(vText, vRead.body());

    HttpResponse<String> vRefused = send("notes", "faux", null);
    assertEquals(401, vRefused.statusCode());
    // The refusal's WWW-Authenticate header must equal EServletBase.sRealm exactly.
    assertEquals(EServletBase.sRealm, vRefused.headers().firstValue("WWW-Authenticate").orElse(null));
  }
}
