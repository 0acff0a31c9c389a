/*
 * Starts one embedded Jetty for the whole class on a fresh temporary data folder and keeps its
 * base URL in static fields that every helper prefixes to its query. Tasks go out either as a
 * URL-encoded GET parameter (tasks) or as a multipart POST (postTasks). The background test first
 * receives 202 and an id, then polls GetStatus until it gets 200, and only after that checks the
 * files and closes the task. The Fichiers space must exist before any project writes into it, so
 * startJetty creates it before the tests run.
 */
package com.velvevo.m.bdp.service.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.src.ISrcContent;
import com.velvevo.test.WebappJetty;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The G2 batch service "tasks" of the shipped web application (univers.xml) on an embedded Jetty:
 * a sequence of Ant projects runs in the background (202 and its id, then its XML status), a
 * failing project stops its sequence, and a closed task is gone.
 */
class ServiceBatchHttpTest {

  static WebappJetty sJetty;

  static String sBase;

  static HttpResponse<String> send(String pQuery) throws Exception {
    return WebappJetty.get(sBase + pQuery);
  }

  static HttpResponse<String> tasks(String pCdAction, String pTask) throws Exception {
    // The task XML is URL-encoded as UTF-8 because it holds quotes, angle brackets and spaces; the
    // action is not encoded, so it must stay a plain token.
    return send("tasks?cdaction=" + pCdAction + "&task=" + URLEncoder.encode(pTask, StandardCharsets.UTF_8));
  }

  /** Multipart form (cdaction, task), the form that ExecuteSynchronous takes. */
  static HttpResponse<String> postTasks(String pCdAction, String pTask) throws Exception {
    // The boundary "b0" must match the one in the Content-Type header below; parts are separated
    // by CRLF and closed by "--b0--". The task travels as a file part named task.xml typed
    // text/xml.
    String vBody = "--b0\r\nContent-Disposition: form-data; name=\"cdaction\"\r\n\r\n" + pCdAction
        + "\r\n--b0\r\nContent-Disposition: form-data; name=\"task\"; filename=\"task.xml\"\r\nContent-Type: text/xml\r\n\r\n" + pTask
        + "\r\n--b0--\r\n";
    HttpRequest vReq = WebappJetty.request(sBase + "tasks")
        .header("Content-Type", "multipart/form-data; boundary=b0").POST(HttpRequest.BodyPublishers.ofString(vBody, StandardCharsets.UTF_8)).build();
    return WebappJetty.sClient.send(vReq, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  static String project(String pBody) {
    // The single target 't' is also the default, so running the project runs pBody alone; single
    // quotes let it nest inside the double-quoted-free task XML.
    return "<ant><project default='t' basedir='" + System.getProperty("java.io.tmpdir") + "'><target name='t'>" + pBody + "</target></project></ant>";
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // The @TempDir data folder gives each run of the class its own repository.
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sBase = sJetty.fBase;
    // The Ant projects run in the Fichiers space (basedir of the ant task), read back through its file services; the
    // universe stays loaded across the JVM's servers, its space folders with it.
    ((ISrcContent) HUniversMgr.hGetUnivers("main").hGetEspace("Fichiers")).createAsFolder();
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void backgroundSequenceOfAntProjects() throws Exception {
    // The 400 ms sleep keeps the sequence running when Execute answers, which is why 202 is
    // expected; the second project appends notes.txt ("alpha") to journal.txt ("beta"), so
    // "betaalpha" later proves the projects ran in order.
    HttpResponse<String> vResp = tasks("Execute", "<sequence>"
        + project("<sleep milliseconds='400'/><echo file='notes.txt' message='alpha'/><echo file='journal.txt' message='beta'/>")
        + project("<concat destfile='journal.txt' append='true'><fileset file='notes.txt'/></concat>") + "</sequence>");
    assertEquals(202, vResp.statusCode(), vResp.body());
    String vTaskId = vResp.body();
    assertTrue(vTaskId.matches("[0-9a-f]+"), vTaskId);

    String vStatus = "";
    // Polls at most 50 times 100 ms, about 5 s; 202 means still running, any status other than 200
    // or 202 fails at once, and a timeout leaves a 202 body that fails the next assertion.
    for (int i = 0; i < 50; i++) {
      vResp = send("tasks?cdaction=GetStatus&taskId=" + vTaskId);
      if (vResp.statusCode() == 200) break;
      assertEquals(202, vResp.statusCode());
      Thread.sleep(100);
    }
    vStatus = vResp.body();
    assertTrue(vStatus.contains("<sequence taskId=\"" + vTaskId + "\" status=\"Finished\">"), vStatus);
    // Counts matches: two Finished ant elements split the status into 3 pieces, so 3 - 1 = 2.
    assertEquals(2, vStatus.split("<ant status=\"Finished\"").length - 1, vStatus);
    assertEquals("alpha", send("notes").body());
    assertEquals("betaalpha", send("journal").body());

    // After Close the id is unknown, so both a status query and a second Close answer 404.
    assertEquals(200, send("tasks?cdaction=Close&taskId=" + vTaskId).statusCode());
    assertEquals(404, send("tasks?cdaction=GetStatus&taskId=" + vTaskId).statusCode());
    assertEquals(404, send("tasks?cdaction=Close&taskId=" + vTaskId).statusCode());
  }

  @Test
  void failingProjectStopsItsSequence() throws Exception {
    // ExecuteSynchronous answers 200 with the status itself and no task id; &amp; in the attribute
    // makes the message "no & go", which the status escapes again.
    HttpResponse<String> vResp = postTasks("ExecuteSynchronous", "<sequence>" + project("<fail message='no &amp; go'/>")
        + project("<echo file='journal.txt' message='never' append='true'/>") + "</sequence>");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertTrue(vResp.body().contains("<sequence status=\"Failed\"><ant status=\"Failed\">"), vResp.body());
    assertTrue(vResp.body().contains("message=\"no &amp; go\""), vResp.body());
    // The second project must not have run once the first one failed.
    assertFalse(send("journal").body().contains("never"));
  }

  @Test
  void workspaceCreatedThenDeleted() throws Exception {
    // For this task Execute answers 200 with the final status directly, not 202 with an id.
    HttpResponse<String> vResp = tasks("Execute", "<createWsp wspCode='w1'/>");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertTrue(vResp.body().contains("wspCode=\"w1\" status=\"Finished\""), vResp.body());
    assertEquals(200, send("wspsrc?cdaction=GetSrc&param=w1&refUri=").statusCode());
    vResp = tasks("Execute", "<deleteWsp wspCode='w1' dropContent='true'/>");
    assertTrue(vResp.body().contains("status=\"Finished\""), vResp.body());
    // Once the workspace is deleted, reading its sources answers 500.
    assertEquals(500, send("wspsrc?cdaction=GetSrc&param=w1&refUri=").statusCode());
  }
}
