/*
 * Starts one Jetty for the class on a workspace dg holding a single item /d.xml, then checks that
 * itemDynGen answers 404 for an absent item and 500, naming the workspace, for an unknown
 * workspace.
 */
package eu.velvevo.wsp.service.itemdyngen;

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

/** The dynamic generation service of the shipped web application, over HTTP, on items of a workspace. */
class SvcItemDynGenHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // The server is shared by every test of the class and stopped once, after all of them.
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sJetty.send("adminwsp?cdaction=CreateWsp&param=dg", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    // /d.xml exists, so the request to nowsp differs from a valid one only by its workspace.
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=dg&refUri=/d.xml", "<doc/>".getBytes(StandardCharsets.UTF_8)).statusCode());
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void anUnknownItemIsNotFoundAndAnUnknownWorkspaceAnError() throws Exception {
    assertEquals(404, sJetty.send("itemDynGen?param=dg&refUri=/none.xml&codeGen=web", null).statusCode());
    HttpResponse<String> vResp = sJetty.send("itemDynGen?param=nowsp&refUri=/d.xml&codeGen=web", null);
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Workspace 'nowsp' unknown."), vResp.body());
  }
}
