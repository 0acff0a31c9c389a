/*
 * Starts one embedded Jetty running the webapp for the whole class and creates workspace pages1 in
 * @BeforeAll, so both tests share it. tabVideoOfTwoItems puts a file through wspsrc and builds a
 * pack folder with MKCOL and PUT on viewfiles. It then checks the line-based key=value bodies that
 * the tabvideo actions answer. viewSpaceResumeAndRef checks the two viewspace actions the same
 * way. In both tests a workspace name that does not exist answers 500 with the unknown-workspace
 * message.
 */
package com.velvevo.m.bdp.service;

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
 * The item tab tabvideo and the space view viewspace of the previous generation, declared in the shipped univers.xml,
 * over HTTP on the file repository: their actions answer their pages (serv/tabvideo_*.jsp, serv/viewspace_*.jsp); an
 * unknown workspace answers an error.
 */
class BdpServicePagesHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // Static, so the server and its data folder pData last across both tests.
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    // Must succeed before any test, since both tests address pages1; the body is empty.
    assertEquals(200, sJetty.send("adminwsp?cdaction=CreateWsp&param=pages1", new byte[0]).statusCode());
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  /** A file item has no media and a MP7 description to create; a pack holding a .mpg and a .mp7 gives both. */
  @Test
  void tabVideoOfTwoItems() throws Exception {
    // A plain file item with the content "hello".
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=pages1&refUri=/docs/a.txt", "hello".getBytes(StandardCharsets.UTF_8)).statusCode());
    // MKCOL creates the pack folder (201 Created), and the next two PUTs put a .mpg and a .mp7
    // inside it.
    assertEquals(201, sJetty.send("MKCOL", "viewfiles/pages1/docs/v.pack", null).statusCode());
    assertEquals(201, sJetty.send("PUT", "viewfiles/pages1/docs/v.pack/v.mpg", "video").statusCode());
    assertEquals(201, sJetty.send("PUT", "viewfiles/pages1/docs/v.pack/d.mp7", "<mpeg7/>").statusCode());

    HttpResponse<String> vEdit = sJetty.send("tabvideo?param=pages1/docs/a.txt", null);
    assertEquals(200, vEdit.statusCode(), vEdit.body());
    // Checks only the first four lines. The file item has no media, so media is null, and mp7New
    // is true because its description.mp7 is still to be created.
    assertTrue(vEdit.body().startsWith("item=/docs/a.txt\nmedia=null\nmp7=http://localhost:8080/s/main/u/viewfiles/pages1/docs/a.txt/description.mp7\nmp7New=true\n"), vEdit.body());

    HttpResponse<String> vSelect = sJetty.send("tabvideo?cdaction=WinSelect&param=pages1/docs/v.pack", null);
    assertEquals(200, vSelect.statusCode(), vSelect.body());
    // For the pack, media is the absolute disk path of v.mpg under the data folder, as built by
    // dataOf, and mp7 names the existing d.mp7.
    assertTrue(vSelect.body().startsWith("item=/docs/v.pack\nmedia=" + dataOf("pages1/sources/docs/v.pack/v.mpg")
        + "\nmp7=http://localhost:8080/s/main/u/viewfiles/pages1/docs/v.pack/d.mp7"), vSelect.body());

    HttpResponse<String> vNone = sJetty.send("tabvideo?param=nosuch/docs/a.txt", null);
    // An unknown workspace is a server error, not a 404.
    assertEquals(500, vNone.statusCode());
    assertTrue(vNone.body().contains("Le workspace 'nosuch' est inconnu."), vNone.body());
  }

  /**
   * Relies on the velvevo.data system property being set; Path.of throws NullPointerException if
   * it is null. The path follows <data>/wsps/<workspace>/sources/...
   */
  static String dataOf(String pPath) {
    return Path.of(System.getProperty("velvevo.data"), "wsps", pPath).toString();
  }

  @Test
  void viewSpaceResumeAndRef() throws Exception {
    HttpResponse<String> vResume = sJetty.send("viewspace?param=pages1/docs", null);
    assertEquals(200, vResume.statusCode(), vResume.body());
    // trim drops surrounding whitespace, so the body must be exactly these two lines.
    assertEquals("wsp=pages1\nspace=docs", vResume.body().trim());
    HttpResponse<String> vRef = sJetty.send("viewspace?cdaction=Ref&param=pages1/docs", null);
    assertEquals(200, vRef.statusCode(), vRef.body());
    // Ref answers the workspace and space joined as a uri on its first line.
    assertTrue(vRef.body().startsWith("uri=pages1/docs\n"), vRef.body());
    HttpResponse<String> vNone = sJetty.send("viewspace?param=nosuch/docs", null);
    assertEquals(500, vNone.statusCode());
    assertTrue(vNone.body().contains("Le workspace 'nosuch' est inconnu."), vNone.body());
  }
}
