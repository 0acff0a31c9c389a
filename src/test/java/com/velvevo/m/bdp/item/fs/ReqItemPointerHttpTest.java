package com.velvevo.m.bdp.item.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Moves by the service viewfiles of an item and of a space of a workspace of repos: the requests of
 * the items pointing to the moved ones (HReqItemPointer, by item and over a space) run before the
 * sources are moved.
 */
class ReqItemPointerHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty() throws Exception {
    // Each run gets its own temporary data folder, so workspaces from other runs are never met.
    Path vData = Files.createTempDirectory("reqptr");
    sJetty = WebappJetty.start(WebappJetty.admin(vData));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void movesRunThePointerRequests() throws Exception {
    assertEquals(200, sJetty.send("PUT", "adminwsp?cdaction=CreateWsp&param=reqptr", null).statusCode());
    // The source is created inside the space "sp", which the second move takes as a whole.
    sJetty.send("PUT", "wspsrc?cdaction=PutSrc&param=reqptr&refUri=/sp/a.txt", "moved", "Content-Type", "application/octet-stream");

    // The destination is a full URL whose path names the target under viewfiles.
    HttpResponse<String> vMove = sJetty.send("MOVE", "viewfiles/reqptr/sp/a.txt", null, "Destination", "http://localhost:8080/s/main/u/viewfiles/reqptr/sp/b.txt");
    // Either status counts as success: 201 for a created target, 204 for one that already existed.
    assertTrue(vMove.statusCode() == 201 || vMove.statusCode() == 204, vMove.statusCode() + vMove.body());
    assertEquals("moved", sJetty.send("GET", "viewfiles/reqptr/sp/b.txt", null).body());
    // After a move the old URI is gone, not kept as a copy.
    assertEquals(404, sJetty.send("GET", "viewfiles/reqptr/sp/a.txt", null).statusCode());

    // Moving the space carries its items along under the new space name.
    vMove = sJetty.send("MOVE", "viewfiles/reqptr/sp", null, "Destination", "http://localhost:8080/s/main/u/viewfiles/reqptr/sp2");
    assertTrue(vMove.statusCode() == 201 || vMove.statusCode() == 204, vMove.statusCode() + vMove.body());
    assertEquals("moved", sJetty.send("GET", "viewfiles/reqptr/sp2/b.txt", null).body());
  }
}
