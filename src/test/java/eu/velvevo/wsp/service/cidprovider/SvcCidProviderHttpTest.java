/*
 * Shares one Jetty among all tests: it is started once in @BeforeAll on a temporary data folder
 * and stopped in @AfterAll. sBase ends with "cdaction=", so send only appends the action name and
 * its parameters. hostsFor sends GetManifests with a URL-encoded JSON filter, requires a 200, and
 * strips all whitespace so that the comparisons ignore the JSON layout.
 */
package eu.velvevo.wsp.service.cidprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * The cid provider of the shipped universe (univers.xml) on an embedded Jetty: GetManifests answers
 * the declared hosts in json, those that its filter keeps when it has one; an unknown action answers
 * an error.
 */
class SvcCidProviderHttpTest {

  static WebappJetty sJetty;

  static String sBase;

  static HttpResponse<String> send(String pQuery) throws Exception {
    return WebappJetty.get(sBase + pQuery);
  }

  static String hostsFor(String pFilter) throws Exception {
    HttpResponse<String> vResp = send("GetManifests&filter=" + URLEncoder.encode(pFilter, StandardCharsets.UTF_8));
    assertEquals(200, vResp.statusCode(), vResp.body());
    // Removing every whitespace also removes any inside JSON strings, so it only suits values
    // without spaces.
    return vResp.body().replaceAll("\\s", "");
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // admin returns the data folder it prepared, which start then uses.
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sBase = sJetty.fBase + "cidProvider?cdaction=";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void getManifestsListsTheDeclaredHosts() throws Exception {
    HttpResponse<String> vResp = send("GetManifests");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertEquals("[{\"manifestUrl\":\"http://localhost:8080/cid/manifest.json\",\"is\":\"local\",\"use\":\"both\"},"
        + "{\"manifestUrl\":\"http://localhost:8080/pub/manifest.json\",\"is\":\"pub\",\"use\":\"gen\"}]", vResp.body().replaceAll("\\s", ""));
    vResp = send("Nosuch");
    // Any status from 400 up is accepted, provided the body names the unknown action.
    assertTrue(vResp.statusCode() >= 400 && vResp.body().contains("Nosuch"), vResp.statusCode() + " " + vResp.body());
  }

  @Test
  void getManifestsFilteredByResourceAndManifestUrl() throws Exception {
    String vLocal = "[{\"manifestUrl\":\"http://localhost:8080/cid/manifest.json\",\"is\":\"local\",\"use\":\"both\"}]";
    String vPub = "[{\"manifestUrl\":\"http://localhost:8080/pub/manifest.json\",\"is\":\"pub\",\"use\":\"gen\"}]";
    // Under the alias, then under the alias's former base url.
    assertEquals(vPub, hostsFor("{\"forResUrl\":\"local:pub/a.png\"}"));
    assertEquals(vLocal, hostsFor("{\"forResUrl\":\"http://localhost:8081/cid/a.png\"}"));
    assertEquals(vPub, hostsFor("{\"url\":\"http://localhost:8081/pub/manifest.json\"}"));
    // A resource under no declared host gives an empty list rather than an error.
    assertEquals("[]", hostsFor("{\"forResUrl\":\"http://localhost:8080/other/a.png\"}"));
    // The "or" keeps local or none, and "use" must also match: the local host (use both) passes,
    // the pub host (use gen) does not, and no host is "none".
    assertEquals(vLocal, hostsFor("{\"or\":[{\"is\":\"local\"},{\"is\":\"none\"}],\"use\":\"export\"}"));
  }
}
