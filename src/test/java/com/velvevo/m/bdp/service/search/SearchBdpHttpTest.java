package com.velvevo.m.bdp.service.search;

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
 * The item search of the previous generation (searchbdp) over HTTP on a workspace of the file
 * repository made by the test: that repository has no search of this generation, so the service
 * answers its error document, for a workspace as for the whole repository.
 */
class SearchBdpHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // One server serves every test of the class, on a temporary data folder.
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void searchOnTheFileRepositoryAnswersAnErrorDocument() throws Exception {
    assertEquals(200, sJetty.send("adminwsp?cdaction=CreateWsp&param=searchbdp1", new byte[0]).statusCode());
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=searchbdp1&refUri=/docs/a.txt", "hello".getBytes(StandardCharsets.UTF_8)).statusCode());

    // The request is XML carried in a query parameter, so it is URL-encoded.
    String vQuery = "searchbdp?cdaction=Exec&param=" + java.net.URLEncoder.encode("<request wsp='searchbdp1' maxLines='5'><exp type='code'/></request>", StandardCharsets.UTF_8);
    HttpResponse<String> vWsp = sJetty.send(vQuery, null);
    assertEquals(200, vWsp.statusCode());
    // The failure is reported inside a 200 response; only the body tells it apart from a result.
    assertTrue(vWsp.body().contains("<error><message>Une erreur est survenue lors de la recherche."), vWsp.body());
    assertTrue(vWsp.body().contains("Cette implémentation ne gère pas la recherche."), vWsp.body());

    // An unknown workspace gives the repository-level message instead of the search one.
    String vRepos = sJetty.send(vQuery.replace("searchbdp1", "nosuch"), null).body();
    assertTrue(vRepos.contains("Cette implémentation ne gère pas de repository."), vRepos);
  }
}
