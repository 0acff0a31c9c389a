package com.velvevo.m.bdp.service.batch.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.velvevo.test.WebappJetty;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The generate task of the previous generation's "tasks" service (univers.xml), in the background: a file item, whose
 * type has no generation module, and an unknown workspace answer Failed with their message, no stack trace.
 */
class GenerateTaskHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty() throws Exception {
    // The temporary data folder is not removed after the class.
    sJetty = WebappJetty.start(WebappJetty.admin(Files.createTempDirectory("gentask")));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  /** Runs pTask in the background, then its status once it is done. */
  static String run(String pTask) throws Exception {
    HttpResponse<String> vResp = sJetty.send("tasks?cdaction=Execute&task=" + URLEncoder.encode(pTask, StandardCharsets.UTF_8), null);
    // 202 and the task id; 200 and its status when it has already ended.
    assertTrue(vResp.statusCode() == 202 || vResp.statusCode() == 200, vResp.body());
    // If the task has already ended with 200, the loop below does not run and this body is the
    // status itself.
    String vTaskId = vResp.body().trim();
    // Up to 50 polls 100 ms apart, about 5 s, stopping at the first 200.
    for (int i = 0; i < 50 && vResp.statusCode() != 200; i++) {
      Thread.sleep(100);
      vResp = sJetty.send("tasks?cdaction=GetStatus&taskId=" + vTaskId, null);
    }
    assertEquals(200, vResp.statusCode(), vResp.body());
    // "\tat " starts the lines of a Java stack trace; a failure must report its message without
    // one.
    assertFalse(vResp.body().contains("\tat "), vResp.body());
    return vResp.body();
  }

  @Test
  void generationWithoutItsModuleFails() throws Exception {
    assertEquals(200, sJetty.send("adminwsp?cdaction=CreateWsp&param=gentask1", new byte[0]).statusCode());
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=gentask1&refUri=/docs/a.txt", "hello".getBytes(StandardCharsets.UTF_8)).statusCode());

    String vStatus = run("<generate wspCode='gentask1' rootItemUri='/docs/a.txt' type='web' destPath='gentask1'/>");
    // The file item's type has no generation module, so the task ends Failed with this English
    // message.
    assertTrue(vStatus.contains("type=\"web\" status=\"Failed\"><error message=\"Generator type 'web' for root item /docs/a.txt in Workspace gentask1 is unknown.\""), vStatus);

    // An unknown workspace also ends as a Failed task with its message, not as an HTTP error.
    vStatus = run("<generate wspCode='nosuch' rootItemUri='/docs/a.txt' type='web' destPath='nosuch'/>");
    assertTrue(vStatus.contains("status=\"Failed\"><error message=\"Workspace 'nosuch' unknown.\""), vStatus);
  }
}
