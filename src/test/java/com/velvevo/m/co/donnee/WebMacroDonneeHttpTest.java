/*
 * Starts the web application on a data folder holding one prescription of universe fs, written by
 * startJetty. It then calls two values of its instance wm1 over HTTP to check that both WebMacro
 * data types evaluate their script for the requested agent.
 */
package com.velvevo.m.co.donnee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The WebMacro data of the universe "fs" (univers-fs.xml), from a behaviour sheet written here: "xsl-webmacro"
 * (its stylesheet writes, from the component's source, the script read at each demand) and "webmacro-dynamique".
 */
class WebMacroDonneeHttpTest {

  static WebappJetty sJetty;
  static String sAgentUrl;

  static void write(Path pFile, String pText) throws Exception {
    Files.createDirectories(pFile.getParent());
    Files.write(pFile, pText.getBytes(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty() throws Exception {
    Path vData = Files.createTempDirectory("wm");
    // The prescription pwm lives under fs/Source/formations. Its declaration names the instance
    // wm1 used in the agent URL, fc/valeur.xml holds the values, and co/accueil.xml is the
    // component source the stylesheet reads.
    Path vPresc = vData.resolve("fs/Source/formations/pwm");
    write(vPresc.resolve("declaration.xml"), "<declarationformation code='pwm'><intitule>WebMacro</intitule><noeuddepart idref='accueil'/>"
        + "<instanceformation id='wm1'/></declarationformation>");
    write(vPresc.resolve("fc/valeur.xml"), "<valeur code='accueil'><exp type='fixe'>Accueil</exp>"
        + "<valeur code='direct'><exp type='webmacro-dynamique'>#foreach($i in [1..3])$i#end</exp></valeur>"
        + "<valeur code='parties'><exp type='xsl-webmacro'><xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='accueil'><xsl:value-of select='@titre'/> : "
        + "#set($n = <xsl:value-of select='count(partie)'/>)$n parties, agent $vAgent.hGetCode()</xsl:template></xsl:stylesheet></exp></valeur></valeur>");
    write(vPresc.resolve("co/accueil.xml"), "<accueil titre='Guide'><partie>Un</partie><partie>Deux</partie></accueil>");
    sJetty = WebappJetty.start(WebappJetty.admin(vData), false);
    // Unloaded so that a universe fs already loaded in this JVM is not reused. It is loaded again
    // from vData at the next request, and unloaded once more after the tests.
    HUniversMgr.hUnloadUnivers("fs");
    sAgentUrl = "http://127.0.0.1:" + sJetty.fPort + "/a/fs/wm1/";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
    HUniversMgr.hUnloadUnivers("fs");
  }

  static HttpResponse<String> get(String pPath) throws Exception {
    return WebappJetty.get(sAgentUrl + pPath);
  }

  @Test
  void webMacroDataEvaluateTheirScriptForTheAgent() throws Exception {
    HttpResponse<String> vResp = get("parties");
    assertEquals(200, vResp.statusCode(), vResp.body());
    // The stylesheet turns accueil into "Guide : #set($n = 2)$n parties, agent
    // $vAgent.hGetCode()". WebMacro then evaluates that script, and the agent's code is the value
    // code, parties.
    assertEquals("Guide : 2 parties, agent parties", vResp.body());
    vResp = get("direct");
    assertEquals(200, vResp.statusCode(), vResp.body());
    // #foreach over [1..3] writes 1, 2 and 3 with nothing between them.
    assertEquals("123", vResp.body());
  }
}
