package com.velvevo.m.bdp.module.validxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The validxml module of the shipped item type note.ss.xml (*.note.xml, DTD /~system/note.dtd): a
 * note put by wspsrc that breaks the DTD is saved in error with the validator's message, a valid one
 * without problem, one without XML declaration with the declared warning (viewobject GetItem).
 */
class ValidXmlHttpTest {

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
  void notesAreValidatedAgainstTheirDtd() throws Exception {
    assertEquals(200, sJetty.send("PUT", "adminwsp?cdaction=CreateWsp&param=beta", null).statusCode());
    // good matches the DTD. bad lacks the required title. nodecl is valid but has no XML
    // declaration.
    String[][] vNotes = { { "good", "<?xml version='1.0'?><note><title>T</title><para>p</para></note>" },
        { "bad", "<?xml version='1.0'?><note><para>p</para></note>" }, { "nodecl", "<note><title>T</title></note>" } };
    for (String[] vNote : vNotes) {
      // The put responses are not checked. Each note's state is read back below.
      sJetty.send("PUT", "wspsrc?cdaction=PutSrc&param=beta&refUri=/notes/" + vNote[0] + ".note.xml", vNote[1], "Content-Type", "application/octet-stream");
    }
    String vGood = sJetty.send("GET", "viewobject?cdaction=GetItem&param=beta/notes/good.note.xml", null).body();
    // Status 1 with no pb element means the note was saved without a problem. The checks below
    // expect 2 for the warning and 3 for the error.
    assertTrue(vGood.contains("status=\"1\"") && !vGood.contains("<pb "), vGood);
    String vBad = sJetty.send("GET", "viewobject?cdaction=GetItem&param=beta/notes/bad.note.xml", null).body();
    // (title,para*) is the content model quoted in the validator's message.
    assertTrue(vBad.contains("status=\"3\"") && vBad.contains("(title,para*)"), vBad);
    String vNoDecl = sJetty.send("GET", "viewobject?cdaction=GetItem&param=beta/notes/nodecl.note.xml", null).body();
    assertTrue(vNoDecl.contains("status=\"2\"") && vNoDecl.contains("system.module.validxml.nodecl"), vNoDecl);
  }
}
