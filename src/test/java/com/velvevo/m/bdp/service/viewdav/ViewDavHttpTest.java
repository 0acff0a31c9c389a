/*
 * Starts one embedded Jetty on a temporary data folder and talks to it through WebappJetty.send,
 * which takes the HTTP method, the path, a body and then header name/value pairs. The test puts
 * three files into workspace "davview", two of them directly in docs and one in docs/sub. It then
 * reads docs back twice: by PROPFIND with Depth 1, and by an Init call that keeps spaces only.
 */
package com.velvevo.m.bdp.service.viewdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service viewdav with its sender SenderViewDav: the sources of a workspace put by wspsrc are described in JSON
 * by PROPFIND (a space with its two items, onlySpaces keeping the spaces alone); an unknown workspace answers an
 * error without a stack trace.
 */
class ViewDavHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void sourcesOfAWorkspaceAreDescribedInJson() throws Exception {
    assertEquals(200, sJetty.send("PUT", "adminwsp?cdaction=CreateWsp&param=davview", null).statusCode());
    for (String vName : new String[] { "docs/a.txt", "docs/b.txt", "docs/sub/c.txt" }) {
      // The status of each PutSrc is not checked; the assertions on the listing below catch a
      // missing file.
      sJetty.send("PUT", "wspsrc?cdaction=PutSrc&param=davview&refUri=/" + vName, "content of " + vName, "Content-Type", "application/octet-stream");
    }
    HttpResponse<String> vList = sJetty.send("PROPFIND", "viewdav/davview/docs", null, "Depth", "1");
    assertEquals(200, vList.statusCode(), vList.body());
    String vBody = vList.body();
    assertTrue(vBody.contains("\"ty\":\"space\",\"nm\":\"docs\",\"nbr\":4"), vBody);
    // indexOf > 0 requires a.txt to be present, and comparing positions requires it to be listed
    // before b.txt.
    assertTrue(vBody.indexOf("\"nm\":\"a.txt\"") > 0 && vBody.indexOf("\"nm\":\"a.txt\"") < vBody.indexOf("\"nm\":\"b.txt\""), vBody);
    assertTrue(vBody.contains("\"ty\":\"itemmono\""), vBody);
    // With onlySpaces=1 the listing of docs keeps the sub space and drops the items.
    String vSpaces = sJetty.send("GET", "viewdav?cdaction=Init&param=/davview/docs&onlySpaces=1", null).body();
    assertTrue(vSpaces.contains("\"nm\":\"sub\"") && !vSpaces.contains("a.txt"), vSpaces);

    HttpResponse<String> vUnknown = sJetty.send("PROPFIND", "viewdav/nosuch/docs", null, "Depth", "1");
    // Any status of 400 or more is accepted; "\tat " is the tab-prefixed frame line of a Java
    // stack trace, which must not reach the body.
    assertTrue(vUnknown.statusCode() >= 400, "" + vUnknown.statusCode());
    assertFalse(vUnknown.body().contains("\tat "), vUnknown.body());
  }
}
