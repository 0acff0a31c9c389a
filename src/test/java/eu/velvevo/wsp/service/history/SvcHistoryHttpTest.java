package eu.velvevo.wsp.service.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The history service of the shipped web application on an embedded Jetty, over HTTP: the trash of
 * a workspace listed, its purge searched through NodesInTrash leaving the live items in place; an
 * unknown workspace, and a live item given for permanent deletion, answered by an error; deleted items
 * kept in the trash, restored or deleted for good, and the history kept at each save restored.
 */
class SvcHistoryHttpTest {

  static WebappJetty sJetty;

  static String enc(String pValue) {
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sJetty.send("adminwsp?cdaction=CreateWsp&param=hist", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    for (String vName : new String[] { "a", "b" }) {
      HttpResponse<String> vPut = sJetty.send("wspsrc?cdaction=PutSrc&param=hist&refUri=/" + vName + ".xml", ("<doc><p>" + vName + "</p></doc>").getBytes(StandardCharsets.UTF_8));
      assertEquals(200, vPut.statusCode(), vPut.body());
    }
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void trashListedAndPurged() throws Exception {
    // ListTrashedNodes is the default action; the workspace root stands for the live node.
    HttpResponse<String> vList = sJetty.send("history?param=hist&refUriLive=" + enc("/~air") + "&fields=srcUri", null);
    assertEquals(200, vList.statusCode(), vList.body());
    assertTrue(vList.headers().firstValue("Content-Type").orElse("").startsWith("application/json"), vList.headers().toString());
    assertTrue(vList.body().contains("\"liveNode\"") && vList.body().replaceAll("\\s", "").contains("\"histNodes\":[]"), vList.body());

    // The purge of the whole workspace searches its nodes in the trash: the live items stay.
    HttpResponse<String> vPurge = sJetty.send("history?param=hist&cdaction=DeletePermanentlyAll", null);
    assertEquals(200, vPurge.statusCode(), vPurge.body());
    for (String vName : new String[] { "a", "b" }) {
      String vItem = sJetty.send("wspsrc?cdaction=GetSrc&param=hist&refUri=/" + vName + ".xml&format=stream", null).body();
      assertTrue(vItem.contains("<p>" + vName + "</p>"), vItem);
    }
  }

  @Test
  void unknownWorkspaceAndLiveNodeAnsweredByAnError() throws Exception {
    HttpResponse<String> vResp = sJetty.send("history?param=none&refUriLive=" + enc("/~air") + "&fields=srcUri", null);
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("none"), vResp.body());
    // A live item is neither in the history nor in the trash: it is not deleted permanently.
    vResp = sJetty.send("history?param=hist&cdaction=DeletePermanently&refUris=" + enc("/a.xml"), null);
    assertEquals(500, vResp.statusCode(), vResp.body());
    assertTrue(vResp.body().contains("Fail to delete permanently") && vResp.body().contains("IRestorableNodeAspect"), vResp.body());
    assertTrue(sJetty.send("wspsrc?cdaction=GetSrc&param=hist&refUri=/a.xml&format=stream", null).body().contains("<p>a</p>"));
  }

  @Test
  void trashAndHistoryKeptRestoredAndDeleted() throws Exception {
    // Two items deleted (WebDAV DELETE) are kept in the trash, listed from the workspace root.
    for (String vName : new String[] { "t1", "t2" }) {
      sJetty.send("wspsrc?cdaction=PutSrc&param=hist&refUri=/" + vName + ".xml", ("<doc><p>" + vName + "</p></doc>").getBytes(StandardCharsets.UTF_8));
      // A WebDAV DELETE answers 204 and moves the item to the trash.
      assertEquals(204, sJetty.send("DELETE", "wspDav/hist/" + vName + ".xml", null).statusCode());
    }
    // An empty refUriLive means the workspace root; the fields are separated by "*".
    String vList = sJetty.send("history?param=hist&cdaction=ListTrashedNodes&refUriLive=&fields=srcUri*srcLiveUri", null).body();
    // A trashed node lives at /~history~trash/<name>/<digits>; group() below is that uri.
    Matcher vT1 = Pattern.compile("/~history~trash/t1\\.xml/\\d+").matcher(vList);
    Matcher vT2 = Pattern.compile("/~history~trash/t2\\.xml/\\d+").matcher(vList);
    assertTrue(vT1.find() && vT2.find() && vList.contains("\"srcLiveUri\":\"/t1.xml\""), vList);
    // Once deleted, the live item can no longer be read.
    assertEquals(500, sJetty.send("wspsrc?cdaction=GetSrc&param=hist&refUri=/t1.xml&format=stream", null).statusCode());

    // One restored, readable again; the other deleted for good: the trash is then empty.
    assertEquals(200, sJetty.send("history?param=hist&cdaction=RestoreTrashed&refUris=" + enc(vT1.group()), null).statusCode());
    assertTrue(sJetty.send("wspsrc?cdaction=GetSrc&param=hist&refUri=/t1.xml&format=stream", null).body().contains("<p>t1</p>"));
    assertEquals(200, sJetty.send("history?param=hist&cdaction=DeletePermanently&refUris=" + enc(vT2.group()), null).statusCode());
    vList = sJetty.send("history?param=hist&cdaction=ListTrashedNodes&refUriLive=&fields=srcUri", null).body();
    assertTrue(!vList.contains("t2.xml") && !vList.contains("t1.xml"), vList);

    // An item saved three times has two history nodes, the newest first; the oldest brings back the first content.
    for (int i = 1; i <= 3; i++) sJetty.send("wspsrc?cdaction=PutSrc&param=hist&refUri=/h.xml", ("<doc><p>v" + i + "</p></doc>").getBytes(StandardCharsets.UTF_8));
    vList = sJetty.send("history?param=hist&cdaction=ListHistoryNodes&refUriLive=" + enc("/h.xml") + "&fields=srcUri", null).body();
    List<String> vHist = Pattern.compile("/~history/h\\.xml/\\d+").matcher(vList).results().map(MatchResult::group).toList();
    assertEquals(2, vHist.size(), vList);
    HttpResponse<String> vResp = sJetty.send("history?param=hist&cdaction=RestoreFromHistory&refUriLive=" + enc("/h.xml") + "&refUriHist=" + enc(vHist.get(1)) + "&fields=srcUri", null);
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertTrue(sJetty.send("wspsrc?cdaction=GetSrc&param=hist&refUri=/h.xml&format=stream", null).body().contains("<p>v1</p>"));
  }
}
