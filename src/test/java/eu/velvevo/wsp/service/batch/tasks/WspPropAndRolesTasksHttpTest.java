package eu.velvevo.wsp.service.batch.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The batch service's extractWspProp and specifyRoles tasks as the shipped universe declares them: a workspace
 * property put into a variable that the next task of the batch uses; roles allowed and denied to an account on a
 * node of a workspace, kept for that node (add and remove build on the stored roles), a missing workspace failing;
 * a role denied there refuses the account what the universe's roles declare it grants, an allow gives it back.
 */
class WspPropAndRolesTasksHttpTest {

  static WebappJetty sJetty;

  static String sBase;

  static HttpResponse<String> send(String pQuery, byte[] pBody) throws Exception {
    // Calls made without an account go through as the admin account.
    return send("admin:velvevo", pQuery, pBody);
  }

  /**
   * pUser is "account:password", sent base64-encoded as Basic credentials.
   */
  static HttpResponse<String> send(String pUser, String pQuery, byte[] pBody) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pUser.getBytes(StandardCharsets.UTF_8)));
    // A body makes the request a PUT of raw bytes.
    if (pBody != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return WebappJetty.sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  static String batch(String pTask) throws Exception {
    return send("batch?cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(pTask, StandardCharsets.UTF_8), null).body();
  }

  @BeforeAll
  static void startJetty() throws Exception {
    // Un dossier gardé : l'univers garde celui de son premier chargement pour les tests suivants.
    Path pData = Files.createTempDirectory("velvevo-data");
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sBase = sJetty.fBase;
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void extractWspPropFeedsTheNextTask() throws Exception {
    // The tasks inside the outer createWsp run after the workspace is created, in order: {t} takes
    // the title "Eprop", giving the code copy-Eprop.
    String vResp = batch("<createWsp><createParams><o><s k='createdCode'>eprop</s><s k='title'>Eprop</s></o></createParams><wspType uri='doc_1' key='doc'/>"
        + "<extractWspProp wspCode='eprop' propExp='title' createVar='t'/>"
        + "<createWsp><createParams><o><s k='createdCode'>copy-{t}</s></o></createParams><wspType uri='doc_1' key='doc'/></createWsp></createWsp>");
    assertTrue(vResp.contains("<extractWspProp status=\"Finished\"") && vResp.contains("wspCodeCreated=\"copy-Eprop\""), vResp);
    assertTrue(send("adminwsp?cdaction=List", null).body().contains("<wsp code=\"copy-Eprop\"/>"));
    vResp = batch("<extractWspProp wspCode='nowsp' propExp='title' createVar='t'/>");
    assertTrue(vResp.contains("status=\"Failed\""), vResp);
  }

  @Test
  void extractWspPropFailsOnANullValueOnlyWhenAsked() throws Exception {
    send("adminwsp?cdaction=CreateWsp&param=enull", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    // The workspace has no property 'nosuch', so its value is null; failedIfNull alone decides
    // whether the task fails.
    String vResp = batch("<extractWspProp wspCode='enull' propExp='nosuch' createVar='v' failedIfNull='true'/>");
    assertTrue(vResp.contains("status=\"Failed\""), vResp);
    vResp = batch("<extractWspProp wspCode='enull' propExp='nosuch' createVar='v' failedIfNull='false'/>");
    assertTrue(vResp.contains("status=\"Finished\""), vResp);
  }

  @Test
  void specifyRolesKeepsTheRolesOfANode() throws Exception {
    send("adminwsp?cdaction=CreateWsp&param=rolesw", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=rolesw&refUri=/a.txt", "a".getBytes(StandardCharsets.UTF_8)).statusCode());
    // Starting state for bob: allow author,reader and deny admin.
    String vResp = batch("<specifyRoles wspCode='rolesw' srcUri='/a.txt'><allowRoles account='bob' roles='author,reader'/><denyRoles account='bob' roles='admin'/></specifyRoles>");
    assertTrue(vResp.contains("status=\"Finished\""), vResp);
    // Builds on the stored roles: allow author,reader minus reader gives author; deny admin plus
    // reader gives admin,reader.
    vResp = batch("<specifyRoles wspCode='rolesw' srcUri='/a.txt'><allowRoles account='bob' action='remove' roles='reader'/><denyRoles account='bob' action='add' roles='reader'/></specifyRoles>");
    assertTrue(vResp.contains("status=\"Finished\""), vResp);
    Properties vRoles = new Properties();
    // Les données privées du workspace sont à côté des workspaces du dépôt (leur dossier : celui du contenu de rolesw, deux niveaux plus haut).
    String vInfo = send("adminwsp?cdaction=InfoWsp&param=rolesw", null).body();
    // Takes the content attribute that InfoWsp reports and goes two folders up to the folder that
    // holds the workspaces.
    Path vWsps = Path.of(vInfo.replaceAll("(?s).*content=\"([^\"]*)\".*", "$1")).getParent().getParent();
    // One properties file per node, named after its uri plus ".properties", with comma-separated
    // "<account>.allow" and "<account>.deny" keys.
    try (var vIn = Files.newInputStream(vWsps.resolve(".repos/privData/rolesw/roles/a.txt.properties"))) {
      vRoles.load(vIn);
    }
    assertEquals("author", vRoles.getProperty("bob.allow"));
    assertEquals("admin,reader", vRoles.getProperty("bob.deny"));
    assertTrue(batch("<specifyRoles wspCode='nowsp' srcUri='/a.txt'><denyRoles account='bob' roles='x'/></specifyRoles>").contains("status=\"Failed\""));
  }

  @Test
  void aDeniedRoleRefusesTheAccountOnTheNode() throws Exception {
    // The account and items are set up without checking the answers; the status checks below fail
    // if any step did not take.
    send("adminuser?cdaction=Create&param=rolesacct&passwrd=pw", null);
    send("adminwsp?cdaction=CreateWsp&param=rolesdav", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    send("wspsrc?cdaction=PutSrc&param=rolesdav&refUri=/a.txt", "hello".getBytes(StandardCharsets.UTF_8));
    // No role: nothing grants the read (univers.xml: reader grants dialog.wspDav#GET).
    assertEquals(403, send("rolesacct:pw", "wspDav/rolesdav/a.txt", null).statusCode());
    batch("<specifyRoles wspCode='rolesdav' srcUri='/a.txt'><allowRoles account='rolesacct' roles='reader'/></specifyRoles>");
    HttpResponse<String> vGet = send("rolesacct:pw", "wspDav/rolesdav/a.txt", null);
    assertEquals(200, vGet.statusCode());
    assertEquals("hello", vGet.body());
    // The allow of reader is still stored, so the deny of the same role outweighs it.
    batch("<specifyRoles wspCode='rolesdav' srcUri='/a.txt'><denyRoles account='rolesacct' roles='reader'/></specifyRoles>");
    assertEquals(403, send("rolesacct:pw", "wspDav/rolesdav/a.txt", null).statusCode());
    // Removing the deny alone is enough to grant the read again; the allow given here is already
    // stored.
    batch("<specifyRoles wspCode='rolesdav' srcUri='/a.txt'><allowRoles account='rolesacct' roles='reader'/><denyRoles account='rolesacct' action='remove' roles='reader'/></specifyRoles>");
    assertEquals(200, send("rolesacct:pw", "wspDav/rolesdav/a.txt", null).statusCode());
    // reader grants no write: the PUT stays refused.
    assertEquals(403, send("rolesacct:pw", "wspDav/rolesdav/a.txt", "x".getBytes(StandardCharsets.UTF_8)).statusCode());
  }
}
