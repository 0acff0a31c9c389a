/*
 * Compares one item, /d.xml, held in two workspaces v1 and v2 through the wspDiff service on a
 * Jetty shared by the class. The base is always v1's item; the candidate is given by workspace, by
 * uri, or left out to compare the item with itself. The answer is XML text, checked by substring
 * and regex.
 */
package eu.velvevo.wsp.service.wspdiff;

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
 * The workspace diff service of the shipped web application on an embedded Jetty: two versions of
 * an item, in two workspaces, differ by the text of a paragraph and an added one; an item compared to
 * itself is identical; an unknown item answers an error.
 */
class SvcWspDiffHttpTest {

  static WebappJetty sJetty;

  /**
   * A null body is passed on as null; any other body is sent as its UTF-8 bytes.
   */
  static HttpResponse<String> send(String pQuery, String pBody) throws Exception {
    return sJetty.send(pQuery, pBody == null ? null : pBody.getBytes(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    for (String vWsp : new String[] {"v1", "v2"}) send("adminwsp?cdaction=CreateWsp&param=" + vWsp, "<wspType uri='doc_1' key='doc'/>");
    // v1 has p "un" and "deux"; v2 has "un", "trois", "quatre": one changed text and one added
    // paragraph.
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=v1&refUri=/d.xml", "<doc>\n  <p>un</p>\n  <p>deux</p>\n</doc>").statusCode());
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=v2&refUri=/d.xml", "<doc><p>un</p><p>trois</p><p>quatre</p></doc>").statusCode());
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void twoVersionsOfAnItemCompared() throws Exception {
    // No cdaction is given; candidateWsp alone names v2, with the same /d.xml.
    HttpResponse<String> vResp = send("wspDiff?param=v1&baseRefUri=/d.xml&candidateWsp=v2", null);
    assertEquals(200, vResp.statusCode(), vResp.body());
    String vDiff = vResp.body();
    assertTrue(vDiff.contains("<diff identical=\"false\">"), vDiff);
    // [^>]* admits whatever attributes come between baseValue and candidateValue.
    assertTrue(vDiff.matches("(?s).*<change type=\"TEXT_VALUE\" basePath=\"/doc\\[1\\]/p\\[2\\]/text\\(\\)\\[1\\]\" baseValue=\"deux\"[^>]*candidateValue=\"trois\"/>.*"), vDiff);
    // The third paragraph, quatre, exists only in the candidate.
    assertTrue(vDiff.contains("candidatePath=\"/doc[1]/p[3]\""), vDiff);

    String vSame = send("wspDiff?cdaction=Diff&param=v1&baseRefUri=/d.xml", null).body();
    assertTrue(vSame.contains("<diff identical=\"true\">") && !vSame.contains("<change"), vSame);
  }

  @Test
  void unknownItemAnsweredByAnError() throws Exception {
    // The candidate /none.xml is looked up in v1 and does not exist.
    HttpResponse<String> vResp = send("wspDiff?param=v1&baseRefUri=/d.xml&candidateRefUri=/none.xml", null);
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("none.xml"), vResp.body());
  }
}
