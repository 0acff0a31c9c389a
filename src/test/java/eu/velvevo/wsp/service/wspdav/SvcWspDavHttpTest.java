package eu.velvevo.wsp.service.wspdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wspDav service of the shipped web application on an embedded Jetty: an item put into a
 * workspace by its url (workspace code, then path), read back through WebDAV and through the
 * wspsrc service; a path in an unknown workspace refused.
 */
class SvcWspDavHttpTest {

  static WebappJetty sJetty;

  static String sBase;

  /**
   * Any HTTP method on a path under sBase. A null body sends none; otherwise the body goes as
   * UTF-8 text.
   */
  static HttpResponse<String> send(String pMethod, String pPath, String pBody) throws Exception {
    HttpRequest.Builder vReq = WebappJetty.request(sBase + pPath);
    vReq.method(pMethod, pBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(pBody, StandardCharsets.UTF_8));
    return WebappJetty.sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    // send reads sBase, so it is set before the first send.
    sBase = sJetty.fBase;
    HttpResponse<String> vCreate = send("PUT", "adminwsp?cdaction=CreateWsp&param=dav", "<wspType uri='doc_1' key='doc'/>");
    assertEquals(200, vCreate.statusCode(), vCreate.body());
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void itemPutThenGotThroughWebdav() throws Exception {
    // Accented letters and an escaped entity: the GETs below must return this exact text, so
    // nothing re-encodes or unescapes it.
    String vItem = "<doc><p>été &amp; hiver</p></doc>";
    // 201 when the item is created. The same PUT on an existing item answers 204.
    assertEquals(201, send("PUT", "wspDav/dav/notes/a.xml", vItem).statusCode());
    HttpResponse<String> vGet = send("GET", "wspDav/dav/notes/a.xml", null);
    assertEquals(200, vGet.statusCode(), vGet.body());
    assertEquals(vItem, vGet.body());
    // The same item, as the workspace's source service gives it.
    assertEquals(vItem, send("GET", "wspsrc?cdaction=GetSrc&param=dav&refUri=/notes/a.xml&format=stream", null).body());

    // Replaced, then read again; an absent item is not found.
    assertEquals(204, send("PUT", "wspDav/dav/notes/a.xml", "<doc/>").statusCode());
    assertEquals("<doc/>", send("GET", "wspDav/dav/notes/a.xml", null).body());
    assertEquals(404, send("GET", "wspDav/dav/notes/b.xml", null).statusCode());
  }

  @Test
  void itemNotCopiedOntoItsOwnFolder() throws Exception {
    assertEquals(201, send("PUT", "wspDav/dav/keep/k.xml", "<k/>").statusCode());
    assertEquals(201, send("PUT", "wspDav/dav/keep/m.xml", "<m/>").statusCode());
    // Overwriting (T by default) the folder that holds the item would remove the item with it.
    HttpRequest vCopy = WebappJetty.request(sBase + "wspDav/dav/keep/m.xml").header("Destination", sBase + "wspDav/dav/keep")
        .method("COPY", HttpRequest.BodyPublishers.noBody()).build();
    // 403, and both items below are still in place with their content.
    assertEquals(403, WebappJetty.sClient.send(vCopy, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).statusCode());
    assertEquals("<k/>", send("GET", "wspDav/dav/keep/k.xml", null).body());
    assertEquals("<m/>", send("GET", "wspDav/dav/keep/m.xml", null).body());
  }

  @Test
  void unknownWorkspaceRefused() throws Exception {
    // An unknown workspace answers 500 naming it, not 404.
    HttpResponse<String> vResp = send("GET", "wspDav/none/a.xml", null);
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("none"), vResp.body());
  }
}
