/*
 * Runs batch tasks through the batch service of one embedded Jetty server, shared by all tests.
 * Each test creates its own workspaces (delta, aor, gen, omega) and fills them with PutSrc. batch
 * URL-encodes a task's XML into the task parameter and returns the raw response.
 * ExecuteSynchronous answers with the task status in its body, while Execute returns a task id
 * that is polled with GetStatus. After each task, items are read back through wspsrc, where a
 * deleted item answers 500.
 */
package eu.velvevo.wsp.service.batch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * The batch service of the shipped web application (univers.xml) on an embedded Jetty: a
 * deleteSrcNode task removes one item of a workspace and leaves the other, run synchronously and
 * in the background; an unknown task, a refused task and an unknown workspace answer an error
 * and leave the next batch unharmed.
 */
class SvcBatchWspHttpTest {

  /**
   * Started in startJetty and shared by all tests, so workspaces made by one test stay on the
   * server for the next.
   */
  static WebappJetty sJetty;

  /**
   * Only the task XML is URL-encoded. pCdAction is placed in the query as given.
   */
  static HttpResponse<String> batch(String pCdAction, String pTask) throws Exception {
    return sJetty.send("batch?cdaction=" + pCdAction + "&task=" + URLEncoder.encode(pTask, StandardCharsets.UTF_8), null);
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void deleteSrcNodeTasksRemoveItemsOfAWorkspace() throws Exception {
    sJetty.send("adminwsp?cdaction=CreateWsp&param=delta", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    // Three items, each holding its own letter, so that each later step removes one and checks
    // that the others remain.
    for (String vName : new String[] { "a", "b", "c" }) {
      assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=delta&refUri=/" + vName + ".txt", vName.getBytes(StandardCharsets.UTF_8)).statusCode());
    }

    // A synchronous run returns the finished status in the body of the same response.
    HttpResponse<String> vResp = batch("ExecuteSynchronous", "<deleteSrcNode wspCode='delta' refUri='/a.txt'/>");
    assertEquals(200, vResp.statusCode());
    assertTrue(vResp.body().contains("status=\"Finished\""), vResp.body());
    // The deleted item now answers 500, while b.txt below still returns its content.
    assertEquals(500, sJetty.send("wspsrc?cdaction=GetSrc&param=delta&refUri=/a.txt&format=stream", null).statusCode());
    // The body arrives as a String and is turned back into bytes for the array comparison.
    assertArrayEquals("b".getBytes(StandardCharsets.UTF_8), sJetty.send("wspsrc?cdaction=GetSrc&param=delta&refUri=/b.txt&format=stream", null).body().getBytes(StandardCharsets.UTF_8));

    // En tâche de fond : 202 et l'id de la tâche, puis son statut.
    vResp = batch("Execute", "<deleteSrcNode wspCode='delta' refUri='/b.txt'/>");
    // A background run answers with just the task id, which is trimmed before being used as the
    // GetStatus parameter.
    String vTaskId = vResp.body().trim();
    String vStatus = "";
    // Polls up to 50 times at 100 ms intervals, about 5 s, and stops once the status shows
    // Finished. If it never does, the assertion below fails and shows the last status.
    for (int i = 0; i < 50 && !vStatus.contains("Finished"); i++) {
      Thread.sleep(100);
      vStatus = sJetty.send("batch?cdaction=GetStatus&taskId=" + vTaskId, null).body();
    }
    // The taskId and status attributes must appear together in this order in one element.
    assertTrue(vStatus.contains("taskId=\"" + vTaskId + "\" status=\"Finished\""), vStatus);
    assertEquals(500, sJetty.send("wspsrc?cdaction=GetSrc&param=delta&refUri=/b.txt&format=stream", null).statusCode());
    assertEquals("c", sJetty.send("wspsrc?cdaction=GetSrc&param=delta&refUri=/c.txt&format=stream", null).body());

    // A task naming a workspace that does not exist answers 500 with a not-found message, and
    // c.txt is left in place.
    vResp = batch("ExecuteSynchronous", "<deleteSrcNode wspCode='nowsp' refUri='/c.txt'/>");
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Workspace code 'nowsp' not found."), vResp.body());
    // An unknown task element answers 500, with its name in the message.
    vResp = batch("ExecuteSynchronous", "<nosuch/>");
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("nosuch"), vResp.body());
    // Une tâche refusée en cours de lecture (drvState sans targetState) ne gêne pas la suivante.
    assertEquals(500, batch("ExecuteSynchronous", "<drvState wspCode='delta' itemUri='/c.txt'/>").statusCode());
    // Runs right after the refused drvState, showing that the service still runs the next task to
    // the end.
    vResp = batch("ExecuteSynchronous", "<deleteSrcNode wspCode='delta' refUri='/c.txt'/>");
    assertTrue(vResp.body().contains("status=\"Finished\""), vResp.body());
    assertEquals(500, sJetty.send("wspsrc?cdaction=GetSrc&param=delta&refUri=/c.txt&format=stream", null).statusCode());
  }

  @Test
  void applyOnRequestRunsItsTasksOnEachFoundItem() throws Exception {
    sJetty.send("adminwsp?cdaction=CreateWsp&param=aor", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    for (String vName : new String[] { "a.txt", "b.txt", "c.xml" }) {
      assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=aor&refUri=/" + vName, vName.getBytes(StandardCharsets.UTF_8)).statusCode());
    }
    // Les tâches filles agissent sur l'item trouvé ({_CurrentSrcUri}) du wsp courant.
    String vTask = "<applyOnRequest wspCode='aor' varCounter='n'><request><where><exp type='com.velvevo.src.search.exp.RegexpUri' regexp='.*\\.txt'/></where></request>"
        + "<deleteSrcNode refUri='{_CurrentSrcUri}'/></applyOnRequest>";
    // The regexp .*\.txt finds a.txt and b.txt. The child deleteSrcNode runs once per found item,
    // with {_CurrentSrcUri} set to that item.
    HttpResponse<String> vResp = batch("ExecuteSynchronous", vTask);
    assertEquals(200, vResp.statusCode(), vResp.body());
    // Two items were browsed, and the result lists the ones found, such as /b.txt.
    assertTrue(vResp.body().contains("status=\"Finished\" countBrowsedResult=\"2\"") && vResp.body().contains("<item>/b.txt</item>"), vResp.body());
    assertEquals(500, sJetty.send("wspsrc?cdaction=GetSrc&param=aor&refUri=/a.txt&format=stream", null).statusCode());
    assertEquals(500, sJetty.send("wspsrc?cdaction=GetSrc&param=aor&refUri=/b.txt&format=stream", null).statusCode());
    // c.xml does not match the regexp, so it keeps its content.
    assertEquals("c.xml", sJetty.send("wspsrc?cdaction=GetSrc&param=aor&refUri=/c.xml&format=stream", null).body());
    // Plus rien à trouver : une erreur (errorOnNoResult), sauf si on l'admet.
    vResp = batch("ExecuteSynchronous", vTask);
    // On a second run there is nothing left to find: the count is 0 and the task fails with "No
    // result on request".
    assertTrue(vResp.body().contains("status=\"Failed\" countBrowsedResult=\"0\"") && vResp.body().contains("No result on request"), vResp.body());
    // The swap removes varCounter and sets errorOnNoResult='false', so the same empty search
    // finishes.
    vResp = batch("ExecuteSynchronous", vTask.replace("varCounter='n'", "errorOnNoResult='false'"));
    assertTrue(vResp.body().contains("status=\"Finished\""), vResp.body());
  }

  @Test
  void createWspCreatesATypedWorkspace() throws Exception {
    // The code and title come from the createParams object. varCreatedWspCode names the variable
    // that receives the created code.
    String vTask = "<createWsp varCreatedWspCode='created'><createParams><o><s k='createdCode'>omega</s><s k='title'>Omega</s></o></createParams>"
        + "<wspType uri='doc_1' key='doc'/></createWsp>";
    HttpResponse<String> vResp = batch("ExecuteSynchronous", vTask);
    assertTrue(vResp.body().contains("wspCodeCreated=\"omega\""), vResp.body());
    String vInfo = sJetty.send("adminwsp?cdaction=InfoWsp&param=omega", null).body();
    // InfoWsp on adminwsp answers XML with the title and the type key.
    assertTrue(vInfo.contains("title=\"Omega\"") && vInfo.contains("key=\"doc\""), vInfo);
    // A PutSrc that succeeds shows that the new workspace takes items.
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=omega&refUri=/a.txt", "a".getBytes(StandardCharsets.UTF_8)).statusCode());
    // Sans code, rien n'est créé.
    vResp = batch("ExecuteSynchronous", "<createWsp><createParams><o><s k='title'>Nothing</s></o></createParams><wspType key='doc'/></createWsp>");
    // Without createdCode, the task fails and nothing is created.
    assertTrue(vResp.body().contains("status=\"Failed\"") && vResp.body().contains("No code (createdCode)"), vResp.body());
    // Sans type non plus : l'erreur dans le statut.
    vResp = batch("ExecuteSynchronous", "<createWsp/>");
    // With both code and type missing, the error reported is the missing wspType.
    assertTrue(vResp.body().contains("status=\"Failed\"") && vResp.body().contains("No wspType declared"), vResp.body());
  }

  @Test
  void generateLooksForTheRootItemInTheLoadedWorkspace() throws Exception {
    sJetty.send("adminwsp?cdaction=CreateWsp&param=gen", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=gen&refUri=/d.xml", "<doc/>".getBytes(StandardCharsets.UTF_8)).statusCode());
    // L'atelier est chargé (statut ok) et son item racine cherché parmi ses items.
    HttpResponse<String> vResp = batch("ExecuteSynchronous", "<generate wspCode='gen' rootItemUri='/none.xml' type='web'/>");
    // The workspace loads, and an absent root item fails the task with a message naming the item
    // and the workspace.
    assertTrue(vResp.body().contains("status=\"Failed\"") && vResp.body().contains("Root item /none.xml in Workspace gen is unknown."), vResp.body());
    vResp = batch("ExecuteSynchronous", "<generate wspCode='gen' rootItemUri='/d.xml' type='web'/>");
    // Only the absence of the root-item error is asserted. The task's status for an existing root
    // is not checked.
    assertFalse(vResp.body().contains("Root item /d.xml"), vResp.body());
  }
}
