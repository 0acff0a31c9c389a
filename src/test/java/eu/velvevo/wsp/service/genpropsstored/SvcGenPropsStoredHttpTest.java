/*
 * Shares one Jetty among the tests, with a workspace gp and an item /d.xml made once in
 * @BeforeAll. send turns a string body into UTF-8 bytes and passes null when there is no body.
 * Props are saved per item and per stack code, and read with GetGenProps or with no cdaction at
 * all.
 */
package eu.velvevo.wsp.service.genpropsstored;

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
 * The stored generation props service of the shipped web application on an embedded Jetty: props
 * saved for two generator stacks of an item are read back, each its own; a stack with nothing stored
 * answers 204, and a stack code leaving the item's folder is refused.
 */
class SvcGenPropsStoredHttpTest {

  static WebappJetty sJetty;

  static HttpResponse<String> send(String pQuery, String pBody) throws Exception {
    return sJetty.send(pQuery, pBody == null ? null : pBody.getBytes(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    // The status of CreateWsp is not checked; the PutSrc that follows must answer 200.
    send("adminwsp?cdaction=CreateWsp&param=gp", "<wspType uri='doc_1' key='doc'/>");
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=gp&refUri=/d.xml", "<doc><p>un</p></doc>").statusCode());
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void propsSavedThenReadBack() throws Exception {
    // With no cdaction the service reads the props; before any save it answers 204.
    assertEquals(204, send("genPropsStored?param=gp&srcRef=/d.xml&codeGenStack=web", null).statusCode());
    assertEquals(200, send("genPropsStored?cdaction=SaveGenProps&param=gp&srcRef=/d.xml&codeGenStack=web", "{\"skin\":\"bleu\",\"lang\":\"fr\"}").statusCode());
    assertEquals(200, send("genPropsStored?cdaction=SaveGenProps&param=gp&srcRef=/d.xml&codeGenStack=pdf", "{\"skin\":\"gris\"}").statusCode());

    HttpResponse<String> vWeb = send("genPropsStored?cdaction=GetGenProps&param=gp&srcRef=/d.xml&codeGenStack=web", null);
    assertEquals(200, vWeb.statusCode());
    // startsWith lets the header carry a charset after the media type.
    assertTrue(vWeb.headers().firstValue("Content-Type").orElse("").startsWith("application/json"), vWeb.headers().toString());
    // The body read back is the exact JSON string saved, not a reformatted one.
    assertEquals("{\"skin\":\"bleu\",\"lang\":\"fr\"}", vWeb.body());
    assertEquals("{\"skin\":\"gris\"}", send("genPropsStored?param=gp&srcRef=/d.xml&codeGenStack=pdf", null).body());
  }

  @Test
  void stackCodeOutsideTheItemRefused() throws Exception {
    // The stack code ".." would lead out of the item's folder, so the save is refused with 500 and
    // the message in the body.
    HttpResponse<String> vResp = send("genPropsStored?cdaction=SaveGenProps&param=gp&srcRef=/d.xml&codeGenStack=..", "{}");
    assertEquals(500, vResp.statusCode(), vResp.body());
    assertTrue(vResp.body().contains("Forbidden CodeGenstack"), vResp.body());
  }
}
