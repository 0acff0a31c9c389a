/*
 * Starts the webapp in an embedded Jetty with an admin setup on a temporary data folder, and
 * drives a pack item through viewfiles. After the workspace is created, MKCOL makes the .pack
 * collection, two PUTs add resources, PROPFIND at depth 1 lists them and GET reads one; after a
 * DELETE the listing holds only the other resource. One server serves the whole class and is
 * stopped after all its tests.
 */
package com.velvevo.m.bdp.module.files;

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
 * The files module of multi-resource items (pack.ss.xml, *.pack) through viewfiles: MKCOL creates a pack, PUT puts
 * two resources in it, PROPFIND lists them and GET reads one; DELETE removes a resource from the pack.
 */
class FilesMultiHttpTest {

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
  void resourcesOfAPackAreFiles() throws Exception {
    assertEquals(200, sJetty.send("PUT", "adminwsp?cdaction=CreateWsp&param=packs", null).statusCode());
    assertEquals(201, sJetty.send("MKCOL", "viewfiles/packs/docs/x.pack", null).statusCode());
    // Any status below 300 passes, so a PUT answering either 201 or 204 is accepted.
    for (String vName : new String[] { "a.txt", "b.txt" }) {
      HttpResponse<String> vPut = sJetty.send("PUT", "viewfiles/packs/docs/x.pack/" + vName, "content of " + vName);
      assertTrue(vPut.statusCode() < 300, vPut.statusCode() + vPut.body());
    }
    HttpResponse<String> vList = sJetty.send("PROPFIND", "viewfiles/packs/docs/x.pack", null, "Depth", "1");
    assertEquals(207, vList.statusCode());
    // Hrefs are matched by their endings, so the host and any path before viewfiles do not matter.
    assertTrue(vList.body().contains("viewfiles/packs/docs/x.pack/a.txt</href>") && vList.body().contains("viewfiles/packs/docs/x.pack/b.txt</href>"), vList.body());
    assertEquals("content of b.txt", sJetty.send("GET", "viewfiles/packs/docs/x.pack/b.txt", null).body());

    assertEquals(204, sJetty.send("DELETE", "viewfiles/packs/docs/x.pack/a.txt", null).statusCode());
    String vAfter = sJetty.send("PROPFIND", "viewfiles/packs/docs/x.pack", null, "Depth", "1").body();
    // The check is on the href ending, so b.txt staying in the listing does not hide a remaining
    // a.txt.
    assertFalse(vAfter.contains("x.pack/a.txt</href>"), vAfter);
    assertTrue(vAfter.contains("x.pack/b.txt</href>"), vAfter);
  }
}
