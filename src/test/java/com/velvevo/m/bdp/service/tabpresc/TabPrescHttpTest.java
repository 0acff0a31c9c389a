package com.velvevo.m.bdp.service.tabpresc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * The generation tab of an item of the previous generation (tabpresc, page /serv/tabpresc_gener.jsp)
 * over HTTP, on a workspace of the file repository made by the test: the generation modules of the
 * item's type (none for a file), an unknown item, an unknown workspace answering an error.
 */
class TabPrescHttpTest {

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
  void generationsOfAnItem() throws Exception {
    assertEquals(200, sJetty.send("adminwsp?cdaction=CreateWsp&param=tabpresc1", new byte[0]).statusCode());
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=tabpresc1&refUri=/docs/a.txt", "hello".getBytes(StandardCharsets.UTF_8)).statusCode());

    HttpResponse<String> vTab = sJetty.send("tabpresc?param=tabpresc1/docs/a.txt", null);
    assertEquals(200, vTab.statusCode());
    assertTrue(vTab.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
    // A plain file has no generation modules, so the list is empty, not absent.
    assertEquals("<listGen xmlns=\"scenari\"></listGen>", vTab.body());

    // An item missing from a known workspace also answers the empty list, not an error.
    assertEquals("<listGen xmlns=\"scenari\"></listGen>", sJetty.send("tabpresc?param=tabpresc1/docs/none.txt", null).body());

    HttpResponse<String> vNone = sJetty.send("tabpresc?param=nosuch/docs/a.txt", null);
    // Only an unknown workspace is an error here.
    assertEquals(500, vNone.statusCode());
    assertTrue(vNone.body().contains("text=\"Le workspace 'nosuch' est inconnu.\""), vNone.body());
    // Lines of a Java stack trace start with a tab and "at ", so this keeps traces out of the
    // response.
    assertFalse(vNone.body().contains("\tat "), vNone.body());
  }
}
