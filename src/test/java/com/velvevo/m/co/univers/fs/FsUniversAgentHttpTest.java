/*
 * Builds, in a temporary data folder, an "fs" universe: its prescription p1 declares instances a1
 * and a2, a behaviour sheet with fixed and XSL values, and one content. It then starts the webapp
 * on that folder and asks the agents for values over HTTP. The universe is unloaded after the
 * start and after the stop, so it is read from this folder at the next request and no other test
 * class keeps it. Requests go through sAgentUrl, which startJetty must set first.
 */
package com.velvevo.m.co.univers.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The universe "fs" of the webapp (univers-fs.xml) : its prescription and the instances that its
 * declaration file names are read from files written here, its agents served by ServletAgent.
 */
class FsUniversAgentHttpTest {

  static WebappJetty sJetty;
  static String sAgentUrl;
  static Path sData;

  static void write(Path pFile, String pText) throws Exception {
    Files.createDirectories(pFile.getParent());
    Files.write(pFile, pText.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The TempDir folder serves the whole class: a1 and a2 come from declaration.xml, the values
   * from fc/valeur.xml, and the source read by the XSL value from co/accueil.xml.
   */
  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sData = pData;
    Path vPresc = pData.resolve("fs/Source/formations/p1");
    write(vPresc.resolve("declaration.xml"), "<declarationformation code='p1'><intitule>Essai</intitule><noeuddepart idref='accueil'/>"
        + "<instanceformation id='a1'/><instanceformation id='a2' intitule='Deux'/></declarationformation>");
    write(vPresc.resolve("fc/valeur.xml"), "<valeur code='accueil'><exp type='fixe'>Accueil</exp>"
        + "<valeur code='mot'><exp type='fixe'>Un mot des fichiers</exp></valeur>"
        + "<valeur code='sommaire'><exp type='xsl-statique'><xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='accueil'><xsl:value-of select='@titre'/> : "
        + "<xsl:for-each select='partie'><xsl:value-of select='.'/>;</xsl:for-each></xsl:template></xsl:stylesheet></exp></valeur></valeur>");
    write(vPresc.resolve("co/accueil.xml"), "<accueil titre='Guide'><partie>Un</partie><partie>Deux</partie></accueil>");
    sJetty = WebappJetty.start(WebappJetty.admin(pData), false);
    // Universes live once per JVM: "fs" is reloaded from this data folder at its next request.
    HUniversMgr.hUnloadUnivers("fs");
    sAgentUrl = "http://127.0.0.1:" + sJetty.fPort + "/a/fs/";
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
  void agentsOfTheInstancesDeclaredInFilesAnswerAndAnUnknownInstanceAnError() throws Exception {
    // Each declared instance answers the fixed value and keeps it in its own instance.xml under
    // Formations/in.
    for (String vId : new String[] {"a1", "a2"}) {
      HttpResponse<String> vResp = get(vId + "/mot");
      assertEquals(200, vResp.statusCode(), vResp.body());
      assertEquals("Un mot des fichiers", vResp.body());
      assertTrue(Files.readString(sData.resolve("fs/Formations/in/" + vId + "/instance.xml")).contains("<mot"));
    }
    // An id that is not declared answers 500, with a message naming it.
    HttpResponse<String> vResp = get("nope/mot");
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Aucune instance d'ID 'nope'"), vResp.body());
  }

  /** An XSL datum (xsl-statique) of the behaviour sheet computes its value from the component's source. */
  @Test
  void xslDatumIsTheStylesheetAppliedToTheComponentSource() throws Exception {
    HttpResponse<String> vResp = get("a1/sommaire");
    assertEquals(200, vResp.statusCode(), vResp.body());
    // The stylesheet writes @titre, then " : ", then each partie followed by ";", which gives
    // "Guide : Un;Deux;".
    assertEquals("Guide : Un;Deux;", vResp.body());
  }
}
