/*
 * Drives the view-object service over HTTP against one Jetty instance started for the whole class
 * on a fresh data folder. Each test first creates its own workspace through adminwsp and stores
 * sources through wspsrc. It then reads them back through viewobject, whose param is the workspace
 * code followed by the item's path: vo/docs/b.xml is item /docs/b.xml of workspace vo. The two
 * tests use different workspace codes, vo and vn, because they share the server and its data.
 */
package com.velvevo.m.bdp.service.viewobject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
 * The view-object service of the shipped web application (viewobject, on the repository service
 * repos) over HTTP: an item of a workspace made by the test described (GetItem, GetItemDef, pages
 * /serv/viewobject_*.jsp) and downloaded, an unknown item answering an error.
 */
class ViewObjectHttpTest {

  /**
   * Shared by both tests. It is set once in startJetty and stopped in stopJetty, so nothing resets
   * the server's data between tests.
   */
  static WebappJetty sJetty;

  static HttpResponse<byte[]> send(String pQuery, byte[] pBody) throws Exception {
    return sJetty.send(pQuery, pBody, HttpResponse.BodyHandlers.ofByteArray());
  }

  static String text(HttpResponse<byte[]> pResp) {
    return new String(pResp.body(), StandardCharsets.UTF_8);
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
  void itemsOfAWorkspace() throws Exception {
    assertEquals(200, send("adminwsp?cdaction=CreateWsp&param=vo", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8)).statusCode());
    // The text has non-ASCII characters so that the res length must count UTF-8 bytes rather than
    // characters: this document is 24 bytes (each é takes two) but 22 characters.
    byte[] vDoc = "<doc>\u00e9t\u00e9 & hiver</doc>".getBytes(StandardCharsets.UTF_8);
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=vo&refUri=/docs/b.xml", vDoc).statusCode());
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=vo&refUri=/docs/c.txt", "ccc".getBytes(StandardCharsets.UTF_8)).statusCode());

    HttpResponse<byte[]> vItem = send("viewobject?cdaction=GetItem&param=vo/docs/b.xml", null);
    assertEquals(200, vItem.statusCode());
    assertTrue(vItem.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
    assertTrue(text(vItem).startsWith("<dataItem xmlns=\"scenari\" wsp=\"vo\"><item uri=\"/docs/b.xml\" status=\"1\"")
        && text(vItem).contains("<res len=\"" + vDoc.length + "\" updt="), text(vItem));
    // There is no cdaction here, and the answer is the item definition: sp holds the folder (docs)
    // and cd the file name (c.txt) of /docs/c.txt.
    String vDef = text(send("viewobject?param=vo/docs/c.txt", null));
    assertTrue(vDef.startsWith("<itemDef xmlns=\"scenari\" sp=\"docs\" cd=\"c.txt\"") && vDef.contains("status=\"1\""), vDef);

    HttpResponse<byte[]> vDown = send("viewobject?cdaction=Download&param=vo/docs/b.xml", null);
    assertEquals(200, vDown.statusCode());
    assertArrayEquals(vDoc, vDown.body());
    // The attachment's file name is only the last segment of the item path, b.xml, not
    // /docs/b.xml.
    assertEquals("attachment;filename=b.xml", vDown.headers().firstValue("Content-Disposition").orElse(null));
    assertEquals("ccc", text(send("viewobject?cdaction=Download&param=vo/docs/c.txt", null)));

    assertEquals(200, send("viewobject?cdaction=Revalidate&param=vo/docs/b.xml", null).statusCode());
    // An unknown item in a known workspace gives 404. An unknown workspace, below, gives 500
    // instead, with the message in a text attribute of the XML answer.
    assertEquals(404, send("viewobject?cdaction=Download&param=vo/docs/none.xml", null).statusCode());
    HttpResponse<byte[]> vUnknownWsp = send("viewobject?cdaction=GetItem&param=none/docs/b.xml", null);
    assertEquals(500, vUnknownWsp.statusCode());
    assertTrue(text(vUnknownWsp).contains("text=\"Le workspace 'none' est inconnu.\""), text(vUnknownWsp));
  }

  /** GetItem gives an item's type as uriSs: the storage sheet of a note, not the type of that sheet. */
  @Test
  void getItemAnswersTheItemsType() throws Exception {
    send("adminwsp?cdaction=CreateWsp&param=vn", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    byte[] vNote = "<?xml version=\"1.0\"?><note><title>N</title><para/></note>".getBytes(StandardCharsets.UTF_8);
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=vn&refUri=/docs/n.note.xml", vNote).statusCode());
    String vItem = text(send("viewobject?cdaction=GetItem&param=vn/docs/n.note.xml", null));
    assertTrue(vItem.contains("uriSs=\"/~system/note.ss.xml\""), vItem);
  }
}
