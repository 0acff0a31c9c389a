package eu.velvevo.wsp.service.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The comment service of the shipped web application on an embedded Jetty, over HTTP: two comment
 * threads stored in an item of a workspace, then listed back from the item; the item changed by
 * another service, a comment refused until the client reloads; an unknown item answered by an error
 * message.
 */
class SvcCommentHttpTest {

  static WebappJetty sJetty;

  /**
   * Every call targets the workspace cmt made in startJetty and must answer 200; a refusal shows
   * up in the XML body, not in the status.
   */
  static String comment(String pParams) throws Exception {
    HttpResponse<String> vResp = sJetty.send("comment?param=cmt&" + pParams, null);
    assertEquals(200, vResp.statusCode(), vResp.body());
    return vResp.body();
  }

  static String enc(String pValue) {
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
  }

  /**
   * Takes the first match only. On a list holding several elements, this is the attribute of the
   * root. A missing attribute fails the test and shows the whole answer.
   */
  static String attr(String pXml, String pAttr) {
    Matcher vM = Pattern.compile(pAttr + "=\"([^\"]*)\"").matcher(pXml);
    assertTrue(vM.find(), pXml);
    return vM.group(1);
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sJetty.send("adminwsp?cdaction=CreateWsp&param=cmt", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    // The whitespace between the paragraphs is kept in the item, which is why the check on the
    // stored item allows \s* around each node.
    HttpResponse<String> vPut = sJetty.send("wspsrc?cdaction=PutSrc&param=cmt&refUri=/d.xml", "<doc>\n  <p>un</p>\n  <p>deux</p>\n</doc>".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, vPut.statusCode(), vPut.body());
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void twoCommentsStoredAndListed() throws Exception {
    String vList = comment("cdaction=List&RefUris=" + enc("/d.xml"));
    // A fresh item has no thread yet and its client is not yet synchronized.
    assertTrue(vList.contains("synchronized=\"false\"") && !vList.contains("<commentThread"), vList);
    String vRefUri = attr(vList, "refUri");
    // The client lists again before writing: its state is then known to the service since an earlier time.
    String vTimeStamp = attr(comment("cdaction=List&RefUris=" + enc(vRefUri)), "timeStamp");

    // A thread before the first paragraph (0/0), then one before the second, now shifted to 0/2.
    String vCreated = comment("cdaction=Create&OriPath=" + enc(vRefUri + "#0/0") + "&OriPos=before&Text=" + enc("Premier <avis> & suite")
        + "&TimeStamps=" + vTimeStamp);
    // The answer to a Create carries only the new thread, marked add. Its text comes back
    // XML-escaped.
    assertTrue(vCreated.contains("synchronized=\"true\"") && vCreated.contains("oriPath=\"0/0\" statut=\"add\""), vCreated);
    assertTrue(vCreated.contains("Premier &lt;avis&gt; &amp; suite"), vCreated);
    // Each Create passes the timeStamp of the previous answer; the second answer holds no
    // "Premier".
    vCreated = comment("cdaction=Create&OriPath=" + enc(vRefUri + "#0/2") + "&OriPos=before&Text=Second&TimeStamps=" + attr(vCreated, "timeStamp"));
    assertTrue(vCreated.contains("oriPath=\"0/2\" statut=\"add\"") && vCreated.contains("Second") && !vCreated.contains("Premier"), vCreated);

    // Both threads are in the stored item, as xml comments before their paragraphs.
    String vItem = sJetty.send("wspsrc?cdaction=GetSrc&param=cmt&refUri=/d.xml&format=stream", null).body();
    // An XML declaration is optional, and each comment must come right before the paragraph it was
    // created for.
    assertTrue(vItem.matches("(?s)(<\\?xml[^>]*>\\s*)?<doc>\\s*<!--.*Premier.*-->\\s*<p>un</p>\\s*<!--.*Second.*-->\\s*<p>deux</p>\\s*</doc>\\s*"), vItem);

    vList = comment("cdaction=List&RefUris=" + enc(vRefUri));
    assertTrue(vList.contains("synchronized=\"false\"") && vList.contains("hasPerm=\"true\""), vList);
    int vFirst = vList.indexOf("<commentThread oriPath=\"0/0\" statut=\"list\"");
    int vSecond = vList.indexOf("<commentThread oriPath=\"0/2\" statut=\"list\"");
    // vFirst is above 0 because the list opens with its root element. The threads come in document
    // order, each followed by its own text.
    assertTrue(vFirst > 0 && vSecond > vFirst && vList.indexOf("Premier") > vFirst && vList.indexOf("Second") > vSecond, vList);
    assertTrue(vList.contains("author=\"admin\""), vList);

    // The item changed by another service: the comment service forgets its history of the item, and
    // asks the client to reload rather than apply its action.
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=cmt&refUri=/d.xml", "<doc><p>trois</p></doc>".getBytes(StandardCharsets.UTF_8)).statusCode());
    // The timeStamp predates the PutSrc above, so this Create must be refused and the item left as
    // the PutSrc wrote it.
    String vRefused = comment("cdaction=Create&OriPath=" + enc(vRefUri + "#0/0") + "&Text=Trop+tard&TimeStamps=" + attr(vCreated, "timeStamp"));
    assertTrue(vRefused.contains("synchronized=\"false\"") && !vRefused.contains("<commentThread"), vRefused);
    assertFalse(sJetty.send("wspsrc?cdaction=GetSrc&param=cmt&refUri=/d.xml&format=stream", null).body().contains("Trop tard"));
  }

  @Test
  void unknownItemAnsweredByAnError() throws Exception {
    HttpResponse<String> vResp = sJetty.send("comment?param=cmt&cdaction=List&RefUris=" + enc("/none.xml"), null);
    assertEquals(500, vResp.statusCode());
    // An error body with a stack-trace line ("\tat ") fails this check.
    assertFalse(vResp.body().contains("\tat "), vResp.body());
    assertTrue(vResp.body().contains("none.xml"), vResp.body());
  }
}
