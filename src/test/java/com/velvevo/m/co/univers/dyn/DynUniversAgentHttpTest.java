package com.velvevo.m.co.univers.dyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The universe "dyn" of the webapp (univers-dyn.xml) : its content manager is the dynamic one, its
 * behaviour sheets and contents are files written here, its agents served by ServletAgent.
 */
class DynUniversAgentHttpTest {

  static WebappJetty sJetty;
  static String sAgentUrl;
  static Path sData;

  static void write(Path pFile, String pText) throws Exception {
    Files.createDirectories(pFile.getParent());
    Files.write(pFile, pText.getBytes(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sData = pData;
    Path vSource = pData.resolve("dyn/Source");
    write(vSource.resolve("jeu/fc/_root.xml"), "<valeur racine='/sommaire'><exp type='fixe'>Sommaire</exp></valeur>");
    // Sheet of the page components. The test reaches each page as "@" + the code attribute of its
    // file in co. 'ici' writes the XPath concat('La suite dans ', /in/@id), which the agent
    // evaluates in instance i1 to give "La suite dans i1".
    write(vSource.resolve("jeu/fc/page.xml"), "<valeur racine='/page' codecomposant='@code'><exp type='xsl-statique'>"
        + "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
        + "<xsl:template match='page'><xsl:value-of select='titre'/></xsl:template></xsl:stylesheet></exp>"
        + "<valeur code='apprenant'><exp type='attribut-dynamique'>instance/apprenants/compte</exp></valeur>"
        + "<valeur code='ici'><exp type='xsl-xpath'><xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='page'>concat('<xsl:value-of select='titre'/> dans ', /in/@id)"
        + "</xsl:template></xsl:stylesheet></exp></valeur></valeur>");
    write(vSource.resolve("co/sommaire.xml"), "<sommaire/>");
    write(vSource.resolve("co/accueil.xml"), "<page code='accueil'><titre>Bienvenue</titre></page>");
    write(vSource.resolve("co/suite.xml"), "<page code='suite'><titre>La suite</titre></page>");
    // The webapp reads its admin data from pData, where the Source files above were written first.
    sJetty = WebappJetty.start(WebappJetty.admin(pData), false);
    // Universes live once per JVM: "dyn" is reloaded from this data folder at its next request.
    HUniversMgr.hUnloadUnivers("dyn");
    // Agent URLs are /a/dyn/<instance>/<agent path>.
    sAgentUrl = "http://127.0.0.1:" + sJetty.fPort + "/a/dyn/";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
    // Unloaded again, so that a later test in the same JVM does not find "dyn" still bound to this
    // temporary folder.
    HUniversMgr.hUnloadUnivers("dyn");
  }

  static HttpResponse<String> get(String pPath) throws Exception {
    return WebappJetty.get(sAgentUrl + pPath);
  }

  @Test
  void agentsFollowTheContentChangedOnDiskAndAnUnknownInstanceIsAnError() throws Exception {
    HttpResponse<String> vResp = get("i1/@accueil");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertEquals("Bienvenue", vResp.body());
    // A changed content and a new one: the instance loaded next has a prescription built again from the disk.
    Path vAccueil = sData.resolve("dyn/Source/co/accueil.xml");
    write(vAccueil, "<page code='accueil'><titre>Bonjour</titre></page>");
    // Moves the modification time 5 seconds ahead, so the change is seen even when the rewrite
    // lands in the same timestamp tick as the first write.
    Files.setLastModifiedTime(vAccueil, FileTime.fromMillis(System.currentTimeMillis() + 5000));
    write(sData.resolve("dyn/Source/co/ajout.xml"), "<page code='ajout'><titre>Ajoutée</titre></page>");
    // i2 is asked for, not i1: only an instance loaded after the change has the rebuilt
    // prescription.
    assertEquals("Bonjour", get("i2/@accueil").body());
    assertEquals("Ajoutée", get("i2/@ajout").body());
    assertEquals("La suite", get("i2/@suite").body());
    vResp = get("nope/@accueil");
    // An unknown instance answers 500, with a message that names the id.
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Aucune instance d'ID 'nope'"), vResp.body());
  }

  /**
   * Data computed on the agent: 'attribut-dynamique' reads the instance's learner (declared in
   * univers-dyn.xml for i1), 'xsl-xpath' is an XPath written by a stylesheet from the content
   * and evaluated on the agent in its instance.
   */
  @Test
  void dataComputedThroughTheAgent() throws Exception {
    assertEquals("admin", get("i1/@suite/apprenant").body());
    HttpResponse<String> vResp = get("i1/@suite/ici");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertEquals("La suite dans i1", vResp.body());
  }
}
