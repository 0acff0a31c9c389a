package com.velvevo.m.ge.donnee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The outline datum (type "outline") of the agent "plan" of the instance gen (shipped universe, sheet Source/fcgen):
 * read from plan under the group of pages, it lists the group and the pages it links, siblings of plan.
 * The navigation datum (type "navOutline") of the agent "haut" answers the url of the dialog its steps reach.
 */
class WDonneeOutlineHttpTest {

  static WebappJetty sJetty;
  static String sAgentUrl;

  @BeforeAll
  static void startJetty() throws Exception {
    Path vFrom = Path.of("src/main/webapp/WEB-INF/data");
    Path vData = Files.createTempDirectory("outline");
    // The shipped data is copied to a temporary folder, so the server never writes into the
    // sources. walk lists each folder before its content, so folders exist before their files are
    // copied.
    try (Stream<Path> vFiles = Files.walk(vFrom)) {
      for (Path vFile : (Iterable<Path>) vFiles::iterator) {
        Path vCopy = vData.resolve(vFrom.relativize(vFile).toString());
        if (Files.isDirectory(vFile)) Files.createDirectories(vCopy);
        else Files.copy(vFile, vCopy);
      }
    }
    sJetty = WebappJetty.start(vData, false);
    // The group of pages is @_root/@_root under instance gen, and plan and haut are its children.
    sAgentUrl = "http://127.0.0.1:" + sJetty.fPort + "/a/main/gen/";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  static HttpResponse<String> get(String pAgent) throws Exception {
    return WebappJetty.get(sAgentUrl + "@_root/@_root/" + pAgent);
  }

  /** The outline of plan, and the dialog that the steps of the navigation datum "haut" (navOutline) reach: the group. */
  @Test
  void outlineListsTheGroupAndItsPages() throws Exception {
    HttpResponse<String> vResp = get("plan");
    assertEquals(200, vResp.statusCode(), vResp.body());
    // The group comes first as the parent entry, and its pages p1 to p3 follow in order as
    // siblings, with their titles.
    assertEquals("<treeContent><entry dialog=\"/@_root\" title=\"Publication\" position=\"parent\">"
        + "<entry dialog=\"/@_root/@_root/p1\" title=\"Feuille de style\" position=\"sibling\"></entry>"
        + "<entry dialog=\"/@_root/@_root/p2\" title=\"Accueil\" position=\"sibling\"></entry>"
        + "<entry dialog=\"/@_root/@_root/p3\" title=\"Document\" position=\"sibling\"></entry></entry></treeContent>", vResp.body());
    // haut answers only the dialog url of the group, with no markup around it.
    assertEquals("/@_root", get("haut").body());
  }
}
