/*
 * Starts the shipped webapp once through WebappJetty with a temporary data folder, creates
 * workspaces pages1 and pages2 and writes one source file. It then checks the plain-text answers
 * of several service pages: the administration menu, the search dialogs answering repository
 * errors, viewfiles Init and New, fichiersDav Init after a MKCOL, and the homebdp home pages. All
 * tests share this server and its data, so the collection created by sourceDavInit stays for the
 * tests that follow it.
 */
package com.velvevo.i.ihmcms;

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
 * The result pages of src/main/webapp/serv on the shipped web application: the administration menu
 * (navigadmin), the search dialogs of searchbdp, the non-WebDAV entries of viewfiles and fichiersDav, the
 * home pages of homebdp.
 */
class ServPagesHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    for (String vCode : new String[] { "pages1", "pages2" }) {
      // A PUT with no body creates each workspace; any status but 200 stops the setup.
      assertEquals(200, sJetty.send("PUT", "adminwsp?cdaction=CreateWsp&param=" + vCode, null).statusCode());
    }
    // Writes docs/a.txt into pages1 with content a as an octet-stream; the docs folder it creates
    // is what viewfiles Init and HomeWsp list later.
    sJetty.send("PUT", "wspsrc?cdaction=PutSrc&param=pages1&refUri=/docs/a.txt", "a", "Content-Type", "application/octet-stream");
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  /**
   * A GET with no body.
   */
  static HttpResponse<String> get(String pQuery) throws Exception {
    return sJetty.send(pQuery, null);
  }

  @Test
  void navigAdminListsItsFunctions() throws Exception {
    HttpResponse<String> vResp = get("navigadmin");
    assertEquals(200, vResp.statusCode(), vResp.body());
    // The menu is one line per function, made of a code, a label and a service, separated by tabs.
    assertEquals("wsps\tAteliers\tadminwsp2\nusers\tUtilisateurs\tadminuser\n", vResp.body());
  }

  @Test
  void searchDialogsAnswerTheRepositoryError() throws Exception {
    HttpResponse<String> vSelect = get("searchbdp?param=pages1");
    assertEquals(200, vSelect.statusCode(), vSelect.body());
    // The search service answers 200 with an error line in the body, not an error status, both
    // when a workspace is given and for Edit.
    assertEquals("error=Cette implémentation ne gère pas la recherche.\n", vSelect.body());
    String vEdit = get("searchbdp?cdaction=Edit").body();
    assertEquals("error=Cette implémentation ne gère pas de repository.\n", vEdit);
  }

  @Test
  void viewFilesInitAndNew() throws Exception {
    HttpResponse<String> vInit = get("viewfiles?cdaction=Init&param=/pages1");
    assertEquals(200, vInit.statusCode(), vInit.body());
    // Init answers JavaScript that starts by setting vPath to the requested path and lists the
    // docs folder created in setup.
    assertTrue(vInit.body().startsWith("var vPath = \"/pages1\";") && vInit.body().contains("nm:\"docs\""), vInit.body());
    HttpResponse<String> vNew = get("viewfiles?cdaction=New&PathRes=/pages1/docs/b.txt");
    assertEquals(200, vNew.statusCode(), vNew.body());
    assertTrue(vNew.body().startsWith("path=/pages1/docs/b.txt\n"), vNew.body());
  }

  @Test
  void sourceDavInit() throws Exception {
    // MKCOL creates a WebDAV collection (201), which Init then lists with the type collection.
    assertEquals(201, sJetty.send("MKCOL", "fichiersDav/pagesDir", null).statusCode());
    HttpResponse<String> vInit = get("fichiersDav?cdaction=Init");
    assertEquals(200, vInit.statusCode(), vInit.body());
    assertTrue(vInit.body().contains("/fichiersDav/pagesDir\tcollection\n"), vInit.body());
  }

  @Test
  void homePagesOfTheRepository() throws Exception {
    HttpResponse<String> vWsp = get("homebdp?cdaction=HomeWsp&param=pages1");
    assertEquals(200, vWsp.statusCode(), vWsp.body());
    assertTrue(vWsp.body().startsWith("wsp=pages1\n") && vWsp.body().contains("space=docs\n"), vWsp.body());
    // An unknown workspace is answered with 404.
    assertEquals(404, get("homebdp?cdaction=HomeWsp&param=nosuch").statusCode());
    String vRepos = get("homebdp?cdaction=HomeRepos").body();
    assertTrue(vRepos.contains("search=true\n") && vRepos.contains("wsp=pages1\n") && vRepos.contains("wsp=pages2\n"), vRepos);
    String vAdmin = get("homebdp?cdaction=HomeAdmin").body();
    assertTrue(vAdmin.startsWith("navigAdmin=true\n") && vAdmin.contains("wsp=pages2\n"), vAdmin);
  }
}
