package eu.velvevo.wsp.service.gencommit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.velvevo.test.WebappJetty;

import eu.velvevo.fw.log.ILogMsgHandlerAsObject;
import eu.velvevo.fw.log.LogMgr;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The genCommit service (univers.xml): a commit of an item whose type has no generation module, or in an unknown
 * workspace, answers 500 with no body, its message in the log; its other actions (GoTo) work without a generation.
 */
class SvcGenCommitHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty() throws Exception {
    // A new data folder per run, so nothing from an earlier run is found.
    sJetty = WebappJetty.start(WebappJetty.admin(Files.createTempDirectory("gencommit")));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  /** The answer to pQuery, which must fail: 500, no body, and a message published while it ran. */
  static void assertFails(String pQuery) throws Exception {
    // The handler may be called from server threads while the test thread reads the list.
    List<String> vLog = new CopyOnWriteArrayList<>();
    ILogMsgHandlerAsObject vHandler = pMsg -> vLog.add(pMsg.readAsTextFormat(true));
    // Subscribed only for the duration of the request. Unsubscribing in finally keeps a failed
    // assertion from leaving the handler attached.
    LogMgr.subscribeAsObject(vHandler, false);
    try {
      HttpResponse<String> vResp = sJetty.send(pQuery, null);
      assertEquals(500, vResp.statusCode(), pQuery);
      assertEquals("", vResp.body(), pQuery);
    } finally {
      LogMgr.unsubscribeAsObject(vHandler, false);
    }
    assertFalse(vLog.isEmpty(), pQuery);
  }

  @Test
  void commitWithoutGenerationFails() throws Exception {
    assertEquals(200, sJetty.send("adminwsp?cdaction=CreateWsp&param=gencommit1", new byte[0]).statusCode());
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=gencommit1&refUri=/docs/a.txt", "hello".getBytes(StandardCharsets.UTF_8)).statusCode());
    assertFails("genCommit?param=gencommit1&refUri=/docs/a.txt&cdGen=web");
    // An unknown workspace must fail just like a type without a generation module.
    assertFails("genCommit?param=nosuch&refUri=/docs/a.txt&uriSubInst=web_pdf");
    // Failed commits leave no genCommit folder under the data folder.
    assertFalse(Files.exists(Path.of(System.getProperty("velvevo.data"), "genCommit")));
  }

  @Test
  void goToAnotherService() throws Exception {
    // GoTo forwards to the path in param; the answer is that service's body.
    HttpResponse<String> vResp = sJetty.send("genCommit?cdaction=GoTo&param=/u/ping", null);
    assertEquals(200, vResp.statusCode());
    assertEquals("ok", vResp.body());
  }
}
