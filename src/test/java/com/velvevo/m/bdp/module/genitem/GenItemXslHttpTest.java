package com.velvevo.m.bdp.module.genitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The genitem module of the shipped item type note.ss.xml, an inline XSL (HModuleGenItemXslLoader): at its save, a
 * note put by wspsrc gets the title of its title element (viewobject GetItem), and a new title after a new put.
 */
class GenItemXslHttpTest {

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
  void aNoteGetsItsTitleFromTheXsl() throws Exception {
    assertEquals(200, sJetty.send("PUT", "adminwsp?cdaction=CreateWsp&param=genxsl", null).statusCode());
    String vPut = "wspsrc?cdaction=PutSrc&param=genxsl&refUri=/notes/n.note.xml";
    // The put's response is not checked. The GET below shows the effect of the save.
    sJetty.send("PUT", vPut, "<?xml version='1.0'?><note><title>First title</title></note>", "Content-Type", "application/octet-stream");
    String vItem = sJetty.send("GET", "viewobject?cdaction=GetItem&param=genxsl/notes/n.note.xml", null).body();
    // ti is the attribute that carries the title taken from the title element by the XSL.
    assertTrue(vItem.contains("ti=\"First title\""), vItem);
    // A second put of the same refUri is a new save, so the title must follow it and not stay from
    // the first.
    sJetty.send("PUT", vPut, "<?xml version='1.0'?><note><title>Second title</title><para>p</para></note>", "Content-Type", "application/octet-stream");
    vItem = sJetty.send("GET", "viewobject?cdaction=GetItem&param=genxsl/notes/n.note.xml", null).body();
    assertTrue(vItem.contains("ti=\"Second title\""), vItem);
  }
}
