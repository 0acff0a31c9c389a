package com.velvevo.m.bdp.service.adminwsp2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.service.navigadmin.HAdminFunc;
import com.velvevo.m.bdp.service.navigadmin.WServiceNavigAdmin;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service adminwsp2 of the shipped universe, on the repository service repos: Create (type of the
 * workspace in the body) and Drop act on the repository, whose workspaces the service homebdp lists;
 * the admin menu navigadmin.
 */
class AdminWsp2HttpTest {

  static WebappJetty sJetty;

  static HttpResponse<String> send(String pQuery, String pBody) throws Exception {
    return sJetty.send(pQuery, pBody == null ? null : pBody.getBytes(StandardCharsets.UTF_8));
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  /** The admin menu navigadmin holds its functions in the order of the universe, with their data. */
  @Test
  void navigAdminFunctionsFromTheUniverse() throws Exception {
    WServiceNavigAdmin vService = (WServiceNavigAdmin) HUniversMgr.hGetUnivers("main").hGetService("navigadmin");
    IHDialog vDialog = vService.hNewDialog();
    List<String> vFuncs = new ArrayList<String>();
    for (Object vFunc : vService.hGetFunctions()) {
      HAdminFunc vAdminFunc = (HAdminFunc) vFunc;
      vFuncs.add(vAdminFunc.hGetCode() + "=" + vAdminFunc.hGetTitle().getString(vDialog, vService, null) + "@" + vAdminFunc.hGetCodeService().getString(vDialog, vService, null));
    }
    assertEquals(List.of("wsps=Ateliers@adminwsp2", "users=Utilisateurs@adminuser"), vFuncs);
  }

  @Test
  void createAndDropReachTheRepository() throws Exception {
    // The dialog runs its action, then forwards to its page /serv/adminwsp.jsp (HAdminWsp2).
    for (String vCode : new String[] { "aw1", "aw2" }) {
      send("adminwsp2?cdaction=Create&param=" + vCode, "<wspType uri='doc_1' key='doc'/>");
    }
    String vRoot = send("homebdp?cdaction=Root", null).body();
    assertTrue(vRoot.contains("<wsp cd=\"aw1\"/>") && vRoot.contains("<wsp cd=\"aw2\"/>"), vRoot);
    send("adminwsp2?cdaction=Drop&param=aw1", null);
    send("adminwsp2?cdaction=Drop&param=nope", null);
    vRoot = send("homebdp?cdaction=Root", null).body();
    assertFalse(vRoot.contains("<wsp cd=\"aw1\"/>"), vRoot);
    assertTrue(vRoot.contains("<wsp cd=\"aw2\"/>"), vRoot);
  }

  /** The page of adminwsp2 (HAdminWsp2): Create answers, then List gives the created workspace to the admin. */
  @Test
  void listAfterCreateOnThePage() throws Exception {
    HttpResponse<String> vCreate = send("adminwsp2?cdaction=Create&param=aw3", "<wspType uri='doc_1' key='doc'/>");
    assertEquals(200, vCreate.statusCode(), vCreate.body());
    HttpResponse<String> vList = send("adminwsp2?cdaction=List", null);
    assertEquals(200, vList.statusCode(), vList.body());
    assertTrue(vList.body().contains("<wspList admin=\"true\"") && vList.body().contains("<wsp code=\"aw3\"/>"), vList.body());
  }

  /** List on the repository reposList (a list of workspaces in a domain, no provider): its workspaces. */
  @Test
  void listOfARepositoryWithAWspList() throws Exception {
    for (String vCode : new String[] { "l1", "l2" }) {
      assertEquals(200, send("adminwspList?cdaction=Create&param=" + vCode, "<wspType uri='doc_1' key='doc'/>").statusCode());
    }
    HttpResponse<String> vList = send("adminwspList?cdaction=List", null);
    assertEquals(200, vList.statusCode(), vList.body());
    assertTrue(vList.body().contains("<wsp code=\"l1\"/><wsp code=\"l2\"/></wspList>"), vList.body());
  }

  /** Modify recreates a workspace on the type in the body and on the paths contentPath and genPath. */
  @Test
  void modifyTakesItsTypeAndPaths(@TempDir Path pPaths) throws Exception {
    send("adminwsp2?cdaction=Create&param=mo1", "<wspType uri='doc_1' key='doc'/>");
    send("adminwsp2?cdaction=Modify&param=mo1", "<wspType uri='doc_2' key='doc'/>");
    String vInfo = send("adminWsp?cdaction=InfoWsp&param=mo1", null).body();
    assertTrue(vInfo.contains("\"uri\":\"doc_2\""), vInfo);

    send("adminwspList?cdaction=Create&param=mo2", "<wspType uri='doc_1' key='doc'/>");
    send("adminwspList?cdaction=Modify&param=mo2&contentPath=" + pPaths.resolve("c") + "&genPath=" + pPaths.resolve("g"), "<wspType uri='doc_1' key='doc'/>");
    vInfo = send("adminwspList?cdaction=InfoWsp&param=mo2", null).body();
    assertTrue(vInfo.contains("content=\"" + pPaths.resolve("c") + "\" gen=\"" + pPaths.resolve("g") + "\""), vInfo);
  }
}
