package com.velvevo.m.bdp.module.create.wm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The create module of the shipped item type note.ss.xml, a WebMacro template: viewfiles NewExec creates
 * a note in a workspace from the template (its code and user filled in), the note is then read by GET;
 * creating it again, where the item exists, answers a conflict.
 */
class CreateWmHttpTest {

  /**
   * One server is shared by every test of the class. It runs on a temporary data folder and is
   * stopped after them.
   */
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
  void aNoteIsCreatedFromItsTemplate() throws Exception {
    // The workspace wmcreate must exist before NewExec can create the note under PathRes.
    assertEquals(200, sJetty.send("PUT", "adminwsp?cdaction=CreateWsp&param=wmcreate", null).statusCode());
    String vNew = "viewfiles?cdaction=NewExec&param=~system/note.ss.xml&PathRes=/wmcreate/notes/first.note.xml";
    HttpResponse<String> vCreated = sJetty.send("GET", vNew, null);
    assertEquals(201, vCreated.statusCode(), vCreated.body());
    String vNote = sJetty.send("GET", "viewfiles/wmcreate/notes/first.note.xml", null).body();
    // The template fills title with the file name and para with the user, admin.
    assertTrue(vNote.contains("<note><title>first.note.xml</title><para>admin</para></note>"), vNote);
    // The same request again finds the item in place, so it answers 409 and does not create a
    // second one.
    assertEquals(409, sJetty.send("GET", vNew, null).statusCode());
  }
}
