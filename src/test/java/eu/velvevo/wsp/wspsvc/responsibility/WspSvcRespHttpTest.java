package eu.velvevo.wsp.wspsvc.responsibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped responsibilities service over HTTP: a page saved by bob gets bob as its author (its
 * rule adds the current account), read with the other fields of the items by the search service; an
 * item that no rule gives an author fails the required author (rspSt 2, the Error level), a page with
 * its author passes it (rspSt 1).
 */
class WspSvcRespHttpTest {

  @Test
  void authorAddedOnSaveAndRequiredChecked(@TempDir Path pData) throws Exception {
    // Each test run gets its own admin data folder, so the workspace and the bob account start
    // absent.
    WebappJetty vJetty = WebappJetty.start(WebappJetty.admin(pData));
    try {
      vJetty.send("adminwsp?cdaction=CreateWsp&param=resp", null);
      assertEquals(200, vJetty.send("adminuser?cdaction=Create&param=bob&passwrd=secret", null).statusCode());
      // Built by hand rather than through send so that it carries bob's Basic credentials; the
      // author rule must add bob, not admin.
      HttpRequest vPut = HttpRequest.newBuilder(URI.create(vJetty.fBase + "wspsrc?cdaction=PutSrc&param=resp&refUri=/p.xml"))
          .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8)))
          .header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofString("<page><title>P</title></page>")).build();
      HttpResponse<String> vResp = WebappJetty.sClient.send(vPut, HttpResponse.BodyHandlers.ofString());
      assertEquals(200, vResp.statusCode(), vResp.body());
      // Saved again by admin: the page has an author already, the rule leaves it.
      vJetty.send("wspsrc?cdaction=PutSrc&param=resp&refUri=/p.xml", "<page><title>P2</title></page>".getBytes(StandardCharsets.UTF_8));
      vJetty.send("wspsrc?cdaction=PutSrc&param=resp&refUri=/f.txt", "hello".getBytes(StandardCharsets.UTF_8));

      // The regexp matches only /p.xml and /f.txt, so exactly these two rows are checked.
      String vRequest = "<request><select><column dataKey='srcUri'/><column dataKey='rspUsers'/><column dataKey='rspSt'/></select>"
          + "<where><exp type='com.velvevo.src.search.exp.RegexpUri' regexp='/[pf]\\..*'/></where></request>";
      // Whitespace is stripped so the contains checks below match the compact JSON rows whatever
      // the response layout.
      String vBody = vJetty.send("search?param=resp&request=" + URLEncoder.encode(vRequest, StandardCharsets.UTF_8), null).body().replaceAll("\\s", "");
      assertTrue(vBody.contains("[\"/p.xml\",{\"bob\":[\"author\"]},1]"), vBody);
      // The text file gets no author, so its users map is empty and its rspSt is 2.
      assertTrue(vBody.contains("[\"/f.txt\",{},2]"), vBody);

      // Deleted, then a new page at the same uri saved by admin: its author is admin, not the deleted page's.
      assertEquals(204, vJetty.send("DELETE", "wspDav/resp/p.xml", null).statusCode());
      vJetty.send("wspsrc?cdaction=PutSrc&param=resp&refUri=/p.xml", "<page><title>P3</title></page>".getBytes(StandardCharsets.UTF_8));
      vBody = vJetty.send("search?param=resp&request=" + URLEncoder.encode(vRequest, StandardCharsets.UTF_8), null).body().replaceAll("\\s", "");
      assertTrue(vBody.contains("[\"/p.xml\",{\"admin\":[\"author\"]},1]"), vBody);
    } finally {
      // Stopped in finally so the server is released even when an assertion fails.
      vJetty.stop();
    }
  }
}
