package com.velvevo.m.co.donnee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.m.co.univers.HUniversMgr;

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

/**
 * The WebMacro data of the universe "fs" (univers-fs.xml), from a behaviour sheet written here: "xsl-webmacro"
 * (its stylesheet writes, from the component's source, the script read at each demand) and "webmacro-dynamique".
 */
class WebMacroDonneeHttpTest {

  static Server sServer;
  static String sAgentUrl;

  static void write(Path pFile, String pText) throws Exception {
    Files.createDirectories(pFile.getParent());
    Files.write(pFile, pText.getBytes(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty() throws Exception {
    Path vData = Files.createTempDirectory("wm");
    write(vData.resolve("Acteur/ac/admin/acdef.xml"), Files.readString(Path.of("src/main/webapp/WEB-INF/data/Acteur/ac/admin/acdef.xml")));
    Path vPresc = vData.resolve("fs/Source/formations/pwm");
    write(vPresc.resolve("declaration.xml"), "<declarationformation code='pwm'><intitule>WebMacro</intitule><noeuddepart idref='accueil'/>"
        + "<instanceformation id='wm1'/></declarationformation>");
    write(vPresc.resolve("fc/valeur.xml"), "<valeur code='accueil'><exp type='fixe'>Accueil</exp>"
        + "<valeur code='direct'><exp type='webmacro-dynamique'>#foreach($i in [1..3])$i#end</exp></valeur>"
        + "<valeur code='parties'><exp type='xsl-webmacro'><xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='accueil'><xsl:value-of select='@titre'/> : "
        + "#set($n = <xsl:value-of select='count(partie)'/>)$n parties, agent $vAgent.hGetCode()</xsl:template></xsl:stylesheet></exp></valeur></valeur>");
    write(vPresc.resolve("co/accueil.xml"), "<accueil titre='Guide'><partie>Un</partie><partie>Deux</partie></accueil>");
    System.setProperty("velvevo.data", vData.toString());
    sServer = new Server(0);
    WebAppContext vWebApp = new WebAppContext();
    vWebApp.setResourceBase(Path.of("src/main/webapp").toAbsolutePath().toString());
    vWebApp.setContextPath("/");
    vWebApp.setParentLoaderPriority(true);
    sServer.setHandler(vWebApp);
    sServer.start();
    HUniversMgr.hUnloadUnivers("fs");
    sAgentUrl = "http://127.0.0.1:" + ((ServerConnector) sServer.getConnectors()[0]).getLocalPort() + "/a/fs/wm1/";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sServer.stop();
    HUniversMgr.hUnloadUnivers("fs");
    System.clearProperty("velvevo.data");
  }

  static HttpResponse<String> get(String pPath) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(sAgentUrl + pPath))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8))).build(),
        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @Test
  void webMacroDataEvaluateTheirScriptForTheAgent() throws Exception {
    HttpResponse<String> vResp = get("parties");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertEquals("Guide : 2 parties, agent parties", vResp.body());
    vResp = get("direct");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertEquals("123", vResp.body());
  }
}
