package com.velvevo.m.bdp.service.viewfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.module.files.HModuleFilesDyn;
import com.velvevo.m.bdp.module.files.HModuleFilesMono;
import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The files of a workspace of the repository repos seen through the service viewfiles of the
 * shipped web application: two files put in a space by wspsrc are listed by PROPFIND and read by
 * GET, and by the page of the service (HViewFiles); a file written by PUT lands in the workspace
 * and DELETE removes it; an unknown workspace answers an error without a
 * stack trace.
 */
class ViewFilesHttpTest {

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
  void filesOfAWorkspaceAreListedAndRead() throws Exception {
    assertEquals(200, sJetty.send("PUT", "adminwsp?cdaction=CreateWsp&param=alpha", null).statusCode());
    for (String vName : new String[] { "a.txt", "b.txt" }) {
      sJetty.send("PUT", "wspsrc?cdaction=PutSrc&param=alpha&refUri=/docs/" + vName, "content of " + vName, "Content-Type", "application/octet-stream");
    }

    HttpResponse<String> vList = sJetty.send("PROPFIND", "viewfiles/alpha/docs", null, "Depth", "1");
    assertEquals(207, vList.statusCode());
    assertTrue(vList.body().contains("viewfiles/alpha/docs/a.txt</href>"), vList.body());
    assertTrue(vList.body().contains("viewfiles/alpha/docs/b.txt</href>"), vList.body());
    assertTrue(sJetty.send("PROPFIND", "viewfiles/alpha/", null, "Depth", "1").body().contains("viewfiles/alpha/docs</href>"));

    HttpResponse<String> vGet = sJetty.send("GET", "viewfiles/alpha/docs/b.txt", null);
    assertEquals(200, vGet.statusCode());
    assertEquals("content of b.txt", vGet.body());

    assertEquals(201, sJetty.send("PUT", "viewfiles/alpha/docs/c.txt", "written by viewfiles").statusCode());
    assertEquals("written by viewfiles", sJetty.send("GET", "wspsrc?cdaction=GetSrc&param=alpha&refUri=/docs/c.txt&format=stream", null).body());
    assertEquals(204, sJetty.send("DELETE", "viewfiles/alpha/docs/c.txt", null).statusCode());
    assertEquals(404, sJetty.send("GET", "viewfiles/alpha/docs/c.txt", null).statusCode());
    assertEquals(404, sJetty.send("GET", "viewfiles/alpha/c.txt", null).statusCode());

    String vPage = sJetty.send("GET", "viewfiles?cdaction=PROPFIND_ALL&PathRes=/alpha/docs", null).body();
    assertTrue(vPage.contains("nm:\"a.txt\"") && vPage.contains("nm:\"b.txt\""), vPage);

    HttpResponse<String> vUnknown = sJetty.send("PROPFIND", "viewfiles/nosuch/docs", null, "Depth", "1");
    assertTrue(vUnknown.statusCode() >= 400, "" + vUnknown.statusCode());
    assertFalse(vUnknown.body().contains("\tat "), vUnknown.body());
  }

  @Test
  void fileMadeForASpaceAndCodeHasALength() throws Exception {
    // As a PUT of a new file makes it: a file of a mono-resource or dynamic module for a space and
    // a code, whose length is not known yet.
    assertEquals(-1, new HModuleFilesMono(null, "files").hCreateFileFromUrl(null, "docs", "d.txt").hGetContentLength());
    assertEquals(-1, new HModuleFilesDyn(null, "files").hCreateFileFromUrl(null, "docs", "e").hGetContentLength());
  }
}
