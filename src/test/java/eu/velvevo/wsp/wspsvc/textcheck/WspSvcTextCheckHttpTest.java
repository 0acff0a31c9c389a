package eu.velvevo.wsp.wspsvc.textcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The text check of the shipped web application on an embedded Jetty, over HTTP: the hints service
 * of a workspace answers, for the "spell" family, the misspelt words of an item's paragraphs that
 * the spell checker service (LanguageTool, French) finds, each anchored on its text node with its
 * offset; a correct paragraph gives none, and a word that its element's sc:hintIgnore lists is not
 * reported.
 */
class WspSvcTextCheckHttpTest {

  /**
   * Shared by every test of the class, started once and stopped once.
   */
  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sJetty.send("adminwsp?cdaction=CreateWsp&param=txt", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  /**
   * Every call saves to the same /t.xml, so each item replaces the one before it; the hints are
   * then read for that uri only, with whitespace stripped.
   */
  static String hintsOf(String pItem) throws Exception {
    HttpResponse<String> vPut = sJetty.send("wspsrc?cdaction=PutSrc&param=txt&refUri=/t.xml", pItem.getBytes(StandardCharsets.UTF_8));
    assertEquals(200, vPut.statusCode(), vPut.body());
    HttpResponse<String> vResp = sJetty.send("hints?param=txt&srcRef=/t.xml&families=spell", null);
    assertEquals(200, vResp.statusCode(), vResp.body());
    return vResp.body().replaceAll("\\s", "");
  }

  @Test
  void misspeltWordsOfAnItemReportedAsSpellHints() throws Exception {
    // Offsets in the first paragraph: "Le " is 3 chars, so chta starts at 3 with length 4; "Le
    // chta dort sur le " is 20 chars, so tapsi starts at 20 with length 5. The second paragraph is
    // correct and the third lists chta in sc:hintIgnore, so neither adds a hint.
    String vHints = hintsOf("<doc xmlns:sc='http://www.utc.fr/ics/scenari/v3/core'><p>Le chta dort sur le tapsi bleu.</p>"
        + "<p>Le chat dort sur le tapis.</p><p sc:hintIgnore=\"spell='chta'\">Un chta.</p></doc>");
    // The two words of the first paragraph, in its text node (document 0, doc 0, p 0, text 0), then nothing.
    assertTrue(vHints.matches(".*\"list\":\\[\\{\"type\":\"hintTextAnnot\",[^}]*\"family\":\"spell\",[^}]*\"term\":\"chta\""
        + "[^}]*\\},\"start\":\\[0,0,0,3\\],\"length\":4\\},\\{\"type\":\"hintTextAnnot\",[^}]*\"term\":\"tapsi\""
        + "[^}]*\\},\"start\":\\[0,0,0,20\\],\"length\":5\\}\\]\\}\\}"), vHints);
  }
}
