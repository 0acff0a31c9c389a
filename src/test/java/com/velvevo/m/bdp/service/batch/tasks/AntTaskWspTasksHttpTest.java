package com.velvevo.m.bdp.service.batch.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import com.velvevo.test.WebappJetty;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project's Ant tasks declared with taskdef in a project of the "tasks" service's ant task (univers.xml): indexNodes
 * over a workspace's items into a variable of the batch dialog, migrateXsl rewriting two items with the shipped m.xsl
 * and leaving a text item beside them.
 */
class AntTaskWspTasksHttpTest {

  static WebappJetty sJetty;

  static String sBase;

  @TempDir
  static Path sDir;

  static HttpResponse<String> send(String pQuery, String pBody) throws Exception {
    return sJetty.send(pQuery, pBody == null ? null : pBody.getBytes(StandardCharsets.UTF_8));
  }

  /** The task document as a multipart form, the form that ExecuteSynchronous takes. */
  static String ant(String pTarget) throws Exception {
    // The project has no basedir of its own, so the ant task's basedir applies, where m.xsl is
    // found.
    String vBody = "--b0\r\nContent-Disposition: form-data; name=\"cdaction\"\r\n\r\nExecuteSynchronous\r\n--b0\r\nContent-Disposition: form-data; "
        + "name=\"task\"; filename=\"task.xml\"\r\nContent-Type: text/xml\r\n\r\n<ant><project default='t'><target name='t'>" + pTarget
        + "</target></project></ant>\r\n--b0--\r\n";
    HttpRequest vReq = WebappJetty.request(sBase + "tasks")
        .header("Content-Type", "multipart/form-data; boundary=b0").POST(HttpRequest.BodyPublishers.ofString(vBody, StandardCharsets.UTF_8)).build();
    return WebappJetty.sClient.send(vReq, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
  }

  /** A workspace with two XML items under /d; the folder of its items on disk. */
  static String wspWithItems(String pCode) throws Exception {
    // The answer of CreateWsp is not checked; the PutSrc calls below fail if the workspace is
    // missing.
    send("adminwsp?cdaction=CreateWsp&param=" + pCode, "");
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=" + pCode + "&refUri=/d/a.xml", "<doc><ref k='x'/><ref k='y'/></doc>").statusCode());
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=" + pCode + "&refUri=/d/b.xml", "<doc><ref k='y'/></doc>").statusCode());
    String vInfo = send("adminwsp?cdaction=InfoWsp&param=" + pCode, null).body();
    // The body is replaced by the content attribute of the InfoWsp answer, the items' folder on
    // disk; (?s) lets .* cross line breaks. Without that attribute the whole body would be kept.
    return vInfo.replaceAll("(?s).*content=\"([^\"]*)\".*", "$1") + "/d";
  }

  @BeforeAll
  static void startJetty() throws Exception {
    // A fresh copy of the shipped data: its Fichiers space is the basedir of the ant task, and holds m.xsl.
    Path vFrom = Path.of("src/main/webapp/WEB-INF/data");
    Path vData = sDir.resolve("data");
    try (Stream<Path> vFiles = Files.walk(vFrom)) {
      for (Path vFile : (Iterable<Path>) vFiles::iterator) {
        // Resolved as a string, which also works if the two folders are on different file system
        // providers.
        Path vCopy = vData.resolve(vFrom.relativize(vFile).toString());
        // Files.walk gives a folder before what it holds, so each parent exists before its files
        // are copied.
        if (Files.isDirectory(vFile)) Files.createDirectories(vCopy);
        else Files.copy(vFile, vCopy);
      }
    }
    // Started on the copied data itself, so the Fichiers space holds the shipped m.xsl.
    sJetty = WebappJetty.start(vData);
    sBase = sJetty.fBase;
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void indexNodesOverTheItemsOfAWorkspace() throws Exception {
    String vItems = wspWithItems("antidx");
    // The xpath reads the k attributes of a.xml and b.xml; only the Finished status is checked,
    // not the variable keys.
    String vResp = ant("<taskdef name='indexNodes' classname='eu.velvevo.wsp.ant.IndexNodesTask'/>"
        + "<typedef name='srcNode' classname='com.velvevo.m.co.ant.AntResourceSrcNode'/><file id='items' file='" + vItems + "'/>"
        + "<indexNodes xpath='//ref/@k' toDialogVar='keys'><srcNode fromId='items'/></indexNodes>");
    // Without the dialog handed on to the project, indexNodes fails ("No `vDialog`").
    assertTrue(vResp.contains("<ant status=\"Finished\">"), vResp);
  }

  @Test
  void migrateXslRewritesTwoItems() throws Exception {
    String vItems = wspWithItems("antmig");
    // An item that is not XML beside them is left as it is.
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=antmig&refUri=/d/a.txt", "plain").statusCode());
    // The shipped m.xsl, by its path relative to the basedir: each <doc> gets its item's uri.
    String vResp = ant("<taskdef name='migrateXsl' classname='eu.velvevo.wsp.ant.MigrateXslTask'/>"
        + "<typedef name='canonSc' classname='eu.velvevo.wsp.ant.AntResourceCanonSc'/><file id='items' file='" + vItems + "'/>"
        + "<migrateXsl style='m.xsl' filterXPath='/doc'><canonSc fromId='items'/></migrateXsl>");
    assertTrue(vResp.contains("<ant status=\"Finished\">"), vResp);
    // format=stream gives the item's raw content; each <doc> now carries its item's file name as
    // uri.
    assertTrue(send("wspsrc?cdaction=GetSrc&param=antmig&refUri=/d/a.xml&format=stream", null).body().contains("<doc uri=\"a.xml\"><ref k=\"x\"/><ref k=\"y\"/></doc>"));
    assertTrue(send("wspsrc?cdaction=GetSrc&param=antmig&refUri=/d/b.xml&format=stream", null).body().contains("<doc uri=\"b.xml\"><ref k=\"y\"/></doc>"));
    // The text item is byte for byte as it was put.
    assertEquals("plain", send("wspsrc?cdaction=GetSrc&param=antmig&refUri=/d/a.txt&format=stream", null).body());
  }
}
