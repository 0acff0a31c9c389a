package com.velvevo.i.ihmcms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.test.WebappJetty;

import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The result pages of com.velvevo.i.ihmcms on the shipped web application: the service homebdp
 * forwards to its page /serv/homebdp/root.jsp (HRoot), which lists the workspaces of the repository;
 * the free service listss to HListSs; publication urls come from the universe's http-servlet context.
 */
class IhmcmsPagesHttpTest {

  static WebappJetty sJetty;

  static HttpResponse<String> send(String pQuery, String pBody) throws Exception {
    return sJetty.send(pQuery, pBody == null ? null : pBody.getBytes(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void homeListsTheWorkspaces() throws Exception {
    HttpResponse<String> vBefore = send("homebdp", null);
    assertEquals(200, vBefore.statusCode(), vBefore.body());
    // Before any workspace is created, the list exists but does not name home1.
    assertTrue(vBefore.body().contains("<wsps xmlns=\"scenari\">") && !vBefore.body().contains("home1"), vBefore.body());
    assertEquals("no-cache", vBefore.headers().firstValue("Cache-Control").orElse(null));
    for (String vCode : new String[] { "home1", "home2" }) {
      // Two workspaces of type doc_1 are created through adminwsp. Both must then appear on the
      // Root page.
      assertEquals(200, send("adminwsp?cdaction=CreateWsp&param=" + vCode, "<wspType uri='doc_1' key='doc'/>").statusCode());
    }
    // The Root action answers XML with one empty wsp element for each workspace.
    HttpResponse<String> vHome = send("homebdp?cdaction=Root", null);
    assertEquals(200, vHome.statusCode());
    assertTrue(vHome.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
    assertTrue(vHome.body().startsWith("<?xml") && vHome.body().contains("<wsp cd=\"home1\"/>") && vHome.body().contains("<wsp cd=\"home2\"/>"), vHome.body());
    // The free service listss shows its page HListSs: home1's type declares no item type with a XUL module.
    HttpResponse<String> vListSs = send("listss?param=home1", null);
    assertEquals(200, vListSs.statusCode());
    // The page is empty because home1's type has no item type with a XUL module.
    assertEquals("<listSs xmlns=\"scenari\"></listSs>", vListSs.body());
  }

  @Test
  void publicationUrlFromTheUniverseContext() throws Exception {
    IHDialog vDialog = HUniversMgr.hGetUnivers("main").hGetService("homebdp").hNewDialog();
    // The prefix comes from the universe's http-servlet context. A leading slash on the path gives
    // the same url, with no doubled slash.
    assertEquals("/pub/gen/a.html", HServletBase.hGetUrlPublication(vDialog, "gen/a.html"));
    assertEquals("/pub/gen/a.html", HServletBase.hGetUrlPublication(vDialog, "/gen/a.html"));
  }

  @Test
  void jsStringEscaped() throws Exception {
    StringWriter vOut = new StringWriter();
    HServletBase.hWriteJsString("it's \"a\"\\b\r\n\tz", vOut);
    // Apostrophe, double quote and backslash each get a backslash. A tab becomes \t and CRLF
    // becomes \n, because the \r is dropped.
    assertEquals("it\\'s \\\"a\\\"\\\\b\\n\\tz", vOut.toString());
  }
}
