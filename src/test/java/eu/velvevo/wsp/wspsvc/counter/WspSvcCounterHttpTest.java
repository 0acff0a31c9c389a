package eu.velvevo.wsp.wspsvc.counter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.test.WebappJetty;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The counter service of the shipped web application on an embedded Jetty: items written through the
 * wspsrc service, the numbers of their chain read back from the workspace's copy of the service
 * (counter@workspace, GetCounters).
 */
class WspSvcCounterHttpTest {

  static WebappJetty sJetty;

  static void put(String pRefUri, String pXml) throws Exception {
    HttpResponse<String> vResp = sJetty.send("wspsrc?cdaction=PutSrc&param=cnt&refUri=" + pRefUri, pXml.getBytes(StandardCharsets.UTF_8));
    assertEquals(200, vResp.statusCode(), vResp.body());
  }

  /** The counters of an item, once the service has computed the expected ones (it updates them in the background). */
  static String awaitCounters(String pSrcRef, String pExpected) throws Exception {
    String vBody = null;
    // At most 100 tries 100 ms apart, about 10 seconds.
    for (int i = 0; i < 100; i++) {
      // The uri is URL-encoded: '/book.xml' goes as '%2Fbook.xml'.
      HttpResponse<String> vResp = sJetty.send("counter@cnt?cdaction=GetCounters&srcRef=" + URLEncoder.encode(pSrcRef, StandardCharsets.UTF_8), null);
      assertEquals(200, vResp.statusCode(), vResp.body());
      vBody = vResp.body();
      if (vBody.equals(pExpected)) break;
      Thread.sleep(100);
    }
    return vBody;
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // All tests share workspace cnt and the test order is not fixed, so each test uses its own
    // item uris.
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sJetty.send("adminwsp?cdaction=CreateWsp&param=cnt", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void twoCallsCountUpTwice() throws Exception {
    // A chapter, then a book whose chain runs through it: intro, then the chapter's number in place.
    put("/ch1.xml", "<ch><num id='a'/></ch>");
    // Chain fig: intro 1, then the chapter's 'a' 2, then end 3.
    put("/book.xml", "<book><counter chain='fig'/><num id='intro'/><ref item='/ch1.xml'/><num id='end'/></book>");
    assertEquals("{\"fig\":{\"ids\":{\"intro\":1,\"end\":3}}}", awaitCounters("/book.xml", "{\"fig\":{\"ids\":{\"intro\":1,\"end\":3}}}"));
    // The chapter gets its number from the book's chain: 'a' is 2, not 1.
    assertEquals("{\"fig\":{\"ids\":{\"a\":2}}}", awaitCounters("/ch1.xml", "{\"fig\":{\"ids\":{\"a\":2}}}"));

    // Two calls that each add a numbered element to the chapter: the numbers after it go up, once per call.
    put("/ch1.xml", "<ch><num id='a'/><num id='b'/></ch>");
    // One more number in the chapter pushes end from 3 to 4.
    assertEquals("{\"fig\":{\"ids\":{\"intro\":1,\"end\":4}}}", awaitCounters("/book.xml", "{\"fig\":{\"ids\":{\"intro\":1,\"end\":4}}}"));
    put("/ch1.xml", "<ch><num id='a'/><num id='b'/><num id='c'/></ch>");
    assertEquals("{\"fig\":{\"ids\":{\"intro\":1,\"end\":5}}}", awaitCounters("/book.xml", "{\"fig\":{\"ids\":{\"intro\":1,\"end\":5}}}"));
    // The chapter's numbers follow intro: 2, 3, 4.
    assertEquals("{\"fig\":{\"ids\":{\"a\":2,\"b\":3,\"c\":4}}}", awaitCounters("/ch1.xml", "{\"fig\":{\"ids\":{\"a\":2,\"b\":3,\"c\":4}}}"));
  }

  @Test
  void anItemWithNoContentNumbersNothing() throws Exception {
    // A reference to an item that does not exist: the numbers after it are counted once, in place.
    put("/bk.xml", "<book><counter chain='eq'/><num id='i'/><ref item='/none.xml'/><num id='e'/></book>");
    // i 1, e 2: the missing item takes no number.
    String vBk = "{\"eq\":{\"ids\":{\"i\":1,\"e\":2}}}";
    assertEquals(vBk, awaitCounters("/bk.xml", vBk));
  }

  @Test
  void itemReachedTwiceCountedOnceAndFlagged() throws Exception {
    // A section referenced by two parts of one chain: numbered at its first place only, the second
    // reference adds nothing, and the section reports both parents.
    put("/sec.xml", "<sec><num id='s'/></sec>");
    put("/p1.xml", "<part><ref item='/sec.xml'/></part>");
    put("/p2.xml", "<part><num id='q'/><ref item='/sec.xml'/></part>");
    // p1 brings s as 1, p2 brings q as 2, the second reference to sec adds nothing, and last is 3.
    put("/manual.xml", "<m><counter chain='tab'/><ref item='/p1.xml'/><ref item='/p2.xml'/><num id='last'/></m>");
    assertEquals("{\"tab\":{\"ids\":{\"last\":3}}}", awaitCounters("/manual.xml", "{\"tab\":{\"ids\":{\"last\":3}}}"));
    assertEquals("{\"tab\":{\"ids\":{\"q\":2}}}", awaitCounters("/p2.xml", "{\"tab\":{\"ids\":{\"q\":2}}}"));
    // The first part has no number of its own: those of its section and of the next part are not its own.
    assertEquals("{\"tab\":{\"ids\":{}}}", awaitCounters("/p1.xml", "{\"tab\":{\"ids\":{}}}"));
    // Compared as a string, so the key order matters: multiAncestorsError comes before ids.
    String vSec = "{\"tab\":{\"multiAncestorsError\":[\"/p1.xml\",\"/p2.xml\"],\"ids\":{\"s\":1}}}";
    assertEquals(vSec, awaitCounters("/sec.xml", vSec));

    // Without srcRef the request is refused.
    assertEquals(400, sJetty.send("counter@cnt?cdaction=GetCounters", null).statusCode());
  }
}
