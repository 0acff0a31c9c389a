package eu.velvevo.wsp.service.wsptask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The workspace task service of the shipped web application on an embedded Jetty, over HTTP: items
 * whose content is a stk:task document are the tasks of their workspace, listed, found by account,
 * read and updated (the update appended to the item); an item that is no task answers an error.
 */
class SvcWspTaskHttpTest {

  static WebappJetty sJetty;

  /**
   * Two updates. The first sets the title and the deadline and gives the account two roles; the
   * second removes 'reviewer', leaving only 'author'. The title goes unescaped into an attribute.
   */
  static String task(String pTitle, String pAccount, long pDeadline) {
    return "<stk:task xmlns:stk='velvevo.eu:task:1.0'><stk:update by='admin' date='1'><stk:setTitle newTitle='" + pTitle + "'/>"
        + "<stk:putUser account='" + pAccount + "' resp='author reviewer'/><stk:setDeadline newDt='" + pDeadline + "'/></stk:update>"
        + "<stk:update by='admin' date='2'><stk:removeUser account='" + pAccount + "' resp='reviewer'/></stk:update></stk:task>";
  }

  @BeforeAll
  static void startJetty() throws Exception {
    // A plain temporary folder, which JUnit does not delete after the class as it does a @TempDir
    // one.
    Path vData = Files.createTempDirectory("wsptask");
    sJetty = WebappJetty.start(WebappJetty.admin(vData));
    sJetty.send("adminwsp?cdaction=CreateWsp&param=tsk", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    // Beside the tasks, an XML item of another root and a Latin-1 text (no UTF-8): neither is a task.
    String[][] vItems = { { "t1.xml", task("Relire", "bob", 1000) }, { "t2.xml", task("Publier", "admin", 2000) }, { "d.xml", "<doc><p>x</p></doc>" },
        { "a.txt", null } };
    // A null content puts the Latin-1 bytes of a one-element document; its 0xE9 bytes are not
    // valid UTF-8.
    for (String[] vItem : vItems) {
      HttpResponse<String> vPut = sJetty.send("wspsrc?cdaction=PutSrc&param=tsk&refUri=/" + vItem[0],
          vItem[1] != null ? vItem[1].getBytes(StandardCharsets.UTF_8) : "<\u00e9t\u00e9/>".getBytes(StandardCharsets.ISO_8859_1));
      assertEquals(200, vPut.statusCode(), vPut.body());
    }
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void tasksListedFoundReadAndUpdated() throws Exception {
    // GetTasks (default action) on the workspace: its two task items, in uri order, with their replayed state.
    HttpResponse<String> vResp = sJetty.send("wspTask?param=tsk&fields=srcUri*task", null);
    assertEquals(200, vResp.statusCode(), vResp.body());
    // Whitespace is stripped so the checks do not depend on the JSON layout. This also strips it
    // inside values, and none of the values here hold any.
    String vBody = vResp.body().replaceAll("\\s", "");
    // t1 comes first: uri order. bob keeps only 'author' once the second update is replayed.
    assertTrue(vBody.startsWith("[{\"srcUri\":\"/t1.xml\",\"tkTi\":\"Relire\",\"tkDeadline\":1000,\"tkUsers\":{\"bob\":[\"author\"]}}"), vBody);
    assertTrue(vBody.contains("\"srcUri\":\"/t2.xml\"") && !vBody.contains("/d.xml") && !vBody.contains("/a.txt"), vBody);

    // FindTasks: the tasks where an account is involved.
    vBody = sJetty.send("wspTask?param=tsk&cdaction=FindTasks&account=bob&fields=srcUri", null).body().replaceAll("\\s", "");
    // bob is a user of t1 only.
    assertEquals("[{\"srcUri\":\"/t1.xml\"}]", vBody);

    // UpdateTask: the completion date appended to the item as an update by the current user.
    vResp = sJetty.send("wspTask?param=tsk&cdaction=UpdateTask&refUri=/t1.xml&completedDt=5000&fields=task", null);
    assertEquals(200, vResp.statusCode(), vResp.body());
    vBody = sJetty.send("wspTask?param=tsk&cdaction=GetTask&refUri=/t1.xml&fields=task", null).body().replaceAll("\\s", "");
    // The completion is made by admin, the account of these requests.
    assertTrue(vBody.contains("\"tkCompletedDt\":5000,\"tkCompletedBy\":\"admin\""), vBody);
    String vItem = sJetty.send("wspsrc?cdaction=GetSrc&param=tsk&refUri=/t1.xml&format=stream", null).body();
    // The appended update uses double quotes while the original setTitle keeps its single quotes:
    // the earlier content is kept as it was, not rewritten.
    assertTrue(vItem.contains("setCompletedDt newDt=\"5000\"") && vItem.contains("<stk:setTitle newTitle='Relire'/>"), vItem);

    // GetMyTasksAtRepos: the current user's tasks (admin on t2) and their workspaces.
    vBody = sJetty.send("wspTask?cdaction=GetMyTasksAtRepos&fields=srcUri", null).body().replaceAll("\\s", "");
    // admin wrote every update of t1 but is no user of it, so only t2 is listed.
    assertTrue(vBody.startsWith("{\"tasks\":[{\"srcUri\":\"/t2.xml\"}],\"wsps\":[{\"wspCd\":\"tsk\""), vBody);

    // An item that is no task, and an unknown workspace: errors.
    vResp = sJetty.send("wspTask?param=tsk&cdaction=GetTask&refUri=/d.xml", null);
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("is not a task"), vResp.body());
    assertFalse(sJetty.send("wspTask?param=none", null).statusCode() == 200);
  }

  /** A save of a task item (*.task.xml): its commands, in a stk:updateTask. */
  static HttpResponse<String> updateTask(String pUri, String pCommands) throws Exception {
    // Always in workspace lc, created by the life cycle test.
    return sJetty.send("wspsrc?cdaction=PutSrc&param=lc&refUri=" + pUri,
        ("<stk:updateTask xmlns:stk='velvevo.eu:task:1.0'>" + pCommands + "</stk:updateTask>").getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void taskItemTypeRunsLifeCycleTransitions() throws Exception {
    sJetty.send("adminwsp?cdaction=CreateWsp&param=lc", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    // A new task item (task.ss.xml, its save module): in the default state of the type's life cycle.
    HttpResponse<String> vResp = updateTask("/r.task.xml", "<stk:setTitle newTitle='Relire'/>");
    assertEquals(200, vResp.statusCode(), vResp.body());
    // lcBy appears only once a transition has run.
    String vGet = "wspTask?param=lc&cdaction=GetTask&refUri=/r.task.xml&fields=task*lcSt*lcBy";
    String vBody = sJetty.send(vGet, null).body().replaceAll("\\s", "");
    assertTrue(vBody.contains("\"tkTi\":\"Relire\"") && vBody.contains("\"lcSt\":\"draft\"") && !vBody.contains("lcBy"), vBody);

    // validate: draft -> validated, by the current user, recorded in the task with its new state.
    assertEquals(200, updateTask("/r.task.xml", "<stk:execTransition transition='validate'/>").statusCode());
    vBody = sJetty.send(vGet, null).body().replaceAll("\\s", "");
    assertTrue(vBody.contains("\"lcSt\":\"validated\",\"lcBy\":\"admin\""), vBody);
    String vItem = sJetty.send("wspsrc?cdaction=GetSrc&param=lc&refUri=/r.task.xml&format=stream", null).body();
    // The sent commands come back inside an stk:update by the current user, written with double
    // quotes. The transition records its new state.
    assertTrue(vItem.contains("<stk:setTitle newTitle=\"Relire\"/></stk:update><stk:update by=\"admin\"") && vItem.contains("transition=\"validate\" newState=\"validated\""), vItem);

    // Not allowed from validated: refused with its message, the state and the content unchanged.
    vResp = updateTask("/r.task.xml", "<stk:execTransition transition='validate'/>");
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Life cycle transition 'validate' not found"), vResp.body());
    // Exact equality: the refused save changed not a byte.
    assertEquals(vItem, sJetty.send("wspsrc?cdaction=GetSrc&param=lc&refUri=/r.task.xml&format=stream", null).body());
    // The refused save leaves no version in the history: only the content before validate.
    vBody = sJetty.send("history?param=lc&cdaction=ListHistoryNodes&refUriLive=/r.task.xml&fields=srcUri", null).body();
    // The -1 limit keeps trailing empty strings, so pieces minus one is the number of occurrences.
    // For example, one occurrence gives two pieces, hence 1.
    assertEquals(1, vBody.split("/~history/r.task.xml/", -1).length - 1, vBody);

    // reopen brings it back to draft; wspTask's UpdateTask hands its command to the module, appended the same way.
    assertEquals(200, updateTask("/r.task.xml", "<stk:execTransition transition='reopen'/>").statusCode());
    // Through wspTask instead of wspsrc; the title lands in the same task.
    assertEquals(200, sJetty.send("wspTask?param=lc&cdaction=UpdateTask&refUri=/r.task.xml&title=Relu", null).statusCode());
    vBody = sJetty.send(vGet, null).body().replaceAll("\\s", "");
    assertTrue(vBody.contains("\"tkTi\":\"Relu\"") && vBody.contains("\"lcSt\":\"draft\""), vBody);
  }

  @Test
  void deletedTaskLeavesNoStateToANewOne() throws Exception {
    sJetty.send("adminwsp?cdaction=CreateWsp&param=del", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    String vPut = "wspsrc?cdaction=PutSrc&param=del&refUri=/d.task.xml";
    String vStk = "<stk:updateTask xmlns:stk='velvevo.eu:task:1.0'>";
    assertEquals(200, sJetty.send(vPut, (vStk + "<stk:setTitle newTitle='A'/></stk:updateTask>").getBytes(StandardCharsets.UTF_8)).statusCode());
    assertEquals(200, sJetty.send(vPut, (vStk + "<stk:execTransition transition='validate'/></stk:updateTask>").getBytes(StandardCharsets.UTF_8)).statusCode());
    // Deleted, then a new task at the same uri: in the default state, not the deleted one's.
    assertEquals(204, sJetty.send("DELETE", "wspDav/del/d.task.xml", null).statusCode());
    assertEquals(200, sJetty.send(vPut, (vStk + "<stk:setTitle newTitle='B'/></stk:updateTask>").getBytes(StandardCharsets.UTF_8)).statusCode());
    String vBody = sJetty.send("wspTask?param=del&cdaction=GetTask&refUri=/d.task.xml&fields=task*lcSt*lcBy", null).body().replaceAll("\\s", "");
    // Still draft with no lcBy: the validated state of the deleted item is not carried over.
    assertTrue(vBody.contains("\"tkTi\":\"B\"") && vBody.contains("\"lcSt\":\"draft\"") && !vBody.contains("lcBy"), vBody);
  }
}
