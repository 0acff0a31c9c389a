/*
 * Builds a bare universe in the test, declares services on it and drives them without a servlet
 * container. Request and response are dynamic proxies over HttpServletRequest and
 * HttpServletResponse that answer only the few methods used. One test runs the executor service
 * across the universe's start and stop with a TasksQueue, and one sends a G3 dialog through
 * HttpRequestConnector from creation to a JSON or error answer. One runs a batch synchronously and
 * in the background, and one drives WebDAV methods on a temporary folder and checks each status
 * code.
 */
package eu.velvevo.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.univers.WUnivers;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.commons.syntax.json.JsonSerial;
import eu.velvevo.commons.user.UserSystem;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.hint.GlobalHint;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.SequenceTask;
import eu.velvevo.core.service.batch.tasks.TaskBase;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.core.service.srcdav.SvcSrcDavDialog;
import eu.velvevo.core.webdav.WebdavParamsReader;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.universe.execframe.httpservlet.ExecFrameHttpServlet;
import eu.velvevo.universe.execframe.httpservlet.HttpRequestConnector;
import eu.velvevo.wsp.service.hints.HintList;
import eu.velvevo.wsp.wspsvc.counter.TasksQueue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The newest generation on the G2 universe: its services declared, started and stopped by the
 * universe, their dialogs created, read, run and answered by the G2 request connector, and batches.
 */
class G3CoreTest {

  /** A universe whose life cycle the test drives. */
  static class Univers extends WUnivers {
    /**
     * The constructor only begins initialisation; start completes it and stop unloads, so a test
     * can declare services and check them between steps.
     */
    Univers() throws Exception {
      super("u");
      xInitBegin();
    }

    void start() throws Exception {
      xInitEnd();
    }

    void stop() throws Exception {
      wUnload();
    }
  }

  /** A G3 service: its dialog says hello with a hint list, or keeps the error of an empty name. */
  static class SvcHello extends SvcBase {
    @Override
    public ISvcDialog newDialog() {
      // A new dialog for each call, since each one holds the state of one request.
      return new SvcHelloDialog(this);
    }
  }

  static class SvcHelloDialog extends SvcDialogBase {
    /**
     * fName is filled by READER. Execution sets either fHints or fError, and SENDER looks at
     * fError first.
     */
    String fName;
    HintList fHints;
    eu.velvevo.fw.log.ILogMsg fError;

    SvcHelloDialog(IService pService) {
      super(pService);
    }

    @Override
    protected String getDefaultCdAction() {
      return "Hello";
    }

    @Override
    protected IDialog xExecuteDialog() throws Exception {
      // Any other cdaction goes to the base class; "Unknown" makes it throw, as the last check of
      // the connector test shows.
      if (!"Hello".equals(getCdAction())) return super.xExecuteDialog();
      if (fName == null || fName.isEmpty()) {
        // Trace: with param w1 and no name, the message reads "No name for 'w1'.", which the 500
        // answer must contain.
        fError = LogMgr.getMessage(LogMgr.newException("No name for '%s'.", getParam()));
      } else {
        // The 7 passed here comes out as "srcDt":7 in the published JSON.
        fHints = new HintList(7L);
        fHints.add(new GlobalHint("hello " + fName + " from " + getContextUser().getAccount(), "greet"));
        fHints.get(0).setHintId(1);
      }
      return this;
    }

    @Override
    public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
      // An initializer declared in the exec frame wins; READER is used only when none is declared,
      // and getDialogResult does the same with SENDER.
      return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : READER;
    }

    @Override
    public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
      return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SENDER;
    }
  }

  static final ReaderParamsBase READER = new ReaderParamsBase() {
    // Only the "name" parameter is read; the residual path is ignored.
    @Override
    public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) {
      ((SvcHelloDialog) pDialog).fName = pRequest.getParameter("name");
    }
  };

  static final SenderHttpResponseBase SENDER = new SenderHttpResponseBase() {
    @Override
    public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      SvcHelloDialog vDialog = (SvcHelloDialog) pDialog;
      // An error is answered as a 500 carrying its message, and no JSON is written.
      if (vDialog.fError != null) {
        sendError500(vDialog.fError, pResp);
        return;
      }
      pResp.setContentType("application/json; charset=UTF-8");
      // try-with-resources closes the writer once the hint list has been published as JSON into
      // it.
      try (java.io.Writer vWriter = getWriterUTF8(pResp)) {
        vDialog.fHints.publish(new JsonSerial(vWriter));
      }
    }
  };

  static HttpServletRequest request(Map<String, String> pParams) {
    return davRequest("GET", "/s/u/u/dav", pParams, null);
  }

  /** A request: its method, uri, parameters and headers (one map), body. */
  static HttpServletRequest davRequest(String pMethod, String pUri, Map<String, String> pParams, String pBody) {
    // One map serves getParameter and getHeader, so parameters and headers share names. Any other
    // method answers null, and a proxy turns null into a NullPointerException for methods with
    // primitive results, so code under test must not call them.
    return (HttpServletRequest) Proxy.newProxyInstance(G3CoreTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
      switch (m.getName()) {
      case "getParameter":
      case "getHeader":
        return pParams.get(a[0]);
      case "getMethod":
        return pMethod;
      case "getRequestURI":
        return pUri;
      case "getInputStream":
        // Only a request made with a body may ask for its input stream; each call starts again
        // from the first byte.
        ByteArrayInputStream vIn = new ByteArrayInputStream(pBody.getBytes(StandardCharsets.UTF_8));
        return new ServletInputStream() {
          public int read() {
            return vIn.read();
          }

          public boolean isFinished() {
            // The stream counts as finished once every byte has been read.
            return vIn.available() == 0;
          }

          public boolean isReady() {
            return true;
          }

          public void setReadListener(ReadListener pListener) {
          }
        };
      default:
        return null;
      }
    });
  }

  /** A response that keeps its status (index 0) and body (index 1). */
  static HttpServletResponse response(Object[] pOut) {
    StringWriter vBody = new StringWriter();
    // The status starts at 200, so a sender that never sets one reads back as 200.
    pOut[0] = 200;
    pOut[1] = vBody;
    // A PrintWriter over a Writer adds no buffer, so text appears in vBody as soon as it is
    // written, even without a flush.
    PrintWriter vWriter = new PrintWriter(vBody);
    return (HttpServletResponse) Proxy.newProxyInstance(G3CoreTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
      switch (m.getName()) {
      case "setStatus":
      case "sendError":
        // setStatus and sendError both record the code in slot 0; sendError's message is not kept.
        pOut[0] = a[0];
        return null;
      case "getWriter":
        return vWriter;
      case "getOutputStream":
        return new ServletOutputStream() {
          public void write(int pByte) {
            // Each byte becomes the char with that code, so only ASCII output reads back exactly
            // as written.
            vBody.write(pByte);
          }

          public boolean isReady() {
            return true;
          }

          public void setWriteListener(WriteListener pListener) {
          }
        };
      default:
        return null;
      }
    });
  }

  static void load(IWServiceLoader pLoader, String pXml) throws Exception {
    // The pooled reader is given back in finally, even when the parse fails.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      pLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  @Test
  void theExecutorServiceLivesWithTheUniverseAndDrainsATasksQueue() throws Exception {
    Univers vUnivers = new Univers();
    // The loader is found by class name and gets the universe before loading, so the service it
    // declares goes into this universe.
    IWServiceLoader vLoader = HServicesMgr.hGetLoader("eu.velvevo.core.service.executor.SvcExecutorLoader");
    vLoader.hSetUnivers(vUnivers);
    load(vLoader, "<service code='executor' type='eu.velvevo.core.service.executor.SvcExecutorLoader' poolSize='1'/>");
    ISvcExecutor vExecutor = (ISvcExecutor) vUnivers.getService("executor");
    // Before start the executor refuses work.
    assertThrows(Exception.class, () -> vExecutor.getDelayedExecutor().executeIn(() -> {}, 0, TimeUnit.MILLISECONDS));

    vUnivers.start();
    List<List<? extends String>> vBatches = new ArrayList<>();
    // The callback receives each drained batch and must return kotlin.Unit, the type the queue
    // expects back.
    TasksQueue<String> vQueue = new TasksQueue<>(vUnivers, (pBatch) -> {
      synchronized (vBatches) {
        vBatches.add(pBatch);
        vBatches.notifyAll();
      }
      return kotlin.Unit.INSTANCE;
    });
    assertTrue(vQueue.add("a"));
    assertTrue(vQueue.add("b"));
    // A value already waiting in the queue is refused, and add returns false.
    assertFalse(vQueue.add("a"));
    synchronized (vBatches) {
      long vEnd = System.currentTimeMillis() + 5000;
      while (vBatches.isEmpty() && System.currentTimeMillis() < vEnd) vBatches.wait(100);
    }
    // Both values were added before the queue drained, so they arrive in one batch; they are
    // sorted because their order in the batch is not checked.
    assertEquals(1, vBatches.size());
    assertEquals(List.of("a", "b"), vBatches.get(0).stream().sorted().toList());
    // The queue is stopped before the universe unloads.
    vQueue.stop();

    vUnivers.stop();
    // After unload the executor refuses work again.
    assertThrows(Exception.class, () -> vExecutor.getDelayedExecutor().executeIn(() -> {}, 0, TimeUnit.MILLISECONDS));
  }

  @Test
  void theG2ConnectorReadsRunsAndAnswersAG3Dialog() throws Exception {
    Univers vUnivers = new Univers();
    SvcHello vSvc = new SvcHello();
    vSvc.declareInUniverse(vUnivers, "hello");
    assertSame(vSvc, vUnivers.getService("hello"));
    // A G2 service is found by the newest generation under its code too.
    eu.velvevo.core.service.ping.SvcPing vPing = new eu.velvevo.core.service.ping.SvcPing();
    vPing.wInit(vUnivers, "ping");
    assertSame(vPing, vUnivers.getService("ping"));
    // The frame and the connector are linked both ways before any dialog is created.
    ExecFrameHttpServlet vFrame = new ExecFrameHttpServlet(vUnivers, null);
    HttpRequestConnector vConnector = new HttpRequestConnector();
    vConnector.setExecFrame(vFrame);
    vFrame.setHttpRequestConnector(vConnector);
    UserSystem vUser = new UserSystem("alice");

    // A mutable map, which the proxies read on every call, so later steps can remove name and add
    // cdaction while reusing it.
    Map<String, String> vParams = new HashMap<>(Map.of("name", "Bob", "param", "w1"));
    IWSDialog vDialog = vConnector.createDialogFromServlet(vSvc, vUser, request(vParams), null);
    assertSame(vUser, ((IDialog) vDialog).getContextUser());
    assertTrue(((IDialog) vDialog).getContext() instanceof Context);
    assertSame(vUnivers, ((IDialog) vDialog).getContext().getUniverse());
    Object[] vOut = new Object[2];
    // hExecute returns the dialog to answer; with no sender declared in the frame, the dialog's
    // own SENDER writes the response.
    vConnector.sendResponse(vDialog.hExecute(), request(vParams), response(vOut));
    assertEquals(200, vOut[0]);
    String vJson = vOut[1].toString();
    // Trace: the 7 of the HintList becomes srcDt 7, and the hint text joins the name Bob with the
    // account alice; the family is "greet".
    assertTrue(vJson.contains("\"srcDt\":7") && vJson.contains("\"type\":\"hintListAnnot\""), vJson);
    assertTrue(vJson.contains("hello Bob from alice") && vJson.contains("\"family\":\"greet\""), vJson);

    // The dialog's error goes out as a 500 with its message.
    vParams.remove("name");
    vDialog = vConnector.createDialogFromServlet(vSvc, vUser, request(vParams), null);
    vConnector.sendResponse(vDialog.hExecute(), request(vParams), response(vOut));
    // The error is kept by the dialog rather than thrown, so execution ends normally and the
    // sender turns it into 500.
    assertEquals(500, vOut[0]);
    assertTrue(vOut[1].toString().contains("No name for 'w1'."), vOut[1].toString());

    // A sender declared on the connector under the service code takes over the dialog's own.
    vConnector.addSender("hello", (pDialog, pReq, pResp) -> pResp.setStatus(299));
    // The dialog made without a name runs again; only the connector's sender can set 299, so it
    // ran instead of SENDER.
    vConnector.sendResponse(vDialog.hExecute(), request(vParams), response(vOut));
    assertEquals(299, vOut[0]);

    // cdaction is read from the request outside READER, which only takes name.
    vParams.put("cdaction", "Unknown");
    IWSDialog vUnknown = vConnector.createDialogFromServlet(vSvc, vUser, request(vParams), null);
    // Creating the dialog succeeds; the failure comes only at execution.
    assertThrows(Exception.class, vUnknown::hExecute);
  }

  /** Batch of the test: tasks "say" (adds {text} to the variable "said") and "seq". */
  static class Batch extends SvcBatch {
    Batch() {
      // Each task definition maps a local element name to the class that runs it: "say" to Say,
      // "seq" to Seq.
      for (String[] vDef : new String[][] {{"say", Say.class.getName()}, {"seq", Seq.class.getName()}}) {
        TaskDef vTaskDef = new TaskDef();
        vTaskDef.setLocalName(vDef[0]);
        vTaskDef.setClassName(vDef[1]);
        wAddTaskDef(vTaskDef);
      }
    }

    @Override
    public BatchContext createBatchContext() {
      return new BatchContext() {
      };
    }
  }

  public static class Say extends TaskBase {
    String fText;

    @Override
    public eu.velvevo.fw.util.xml.FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, org.xml.sax.Attributes pAtts) {
      // The text attribute is kept before the base class initialises the task.
      fText = pAtts.getValue("text");
      return super.initTask(pTaskDef, pDialog, pAtts);
    }

    @Override
    public void run() {
      xSetStatus(StatusTask.Pending);
      // Trace: the second task's "{said}b" reads the said value "a" and gives "ab"; said then
      // becomes "a,ab".
      String vText = replaceVars(fText, fBatchContext);
      // The third task's empty text fails here, and the sequence stops, so "c" is never said.
      if (vText.isEmpty()) {
        fErrorMsg = LogMgr.getMessage(LogMgr.newException("Nothing to say."));
        xSetStatus(StatusTask.Failed);
        return;
      }
      BatchContext.VarValue vSaid = fBatchContext.getVariable("said");
      fBatchContext.setVariable("said", (vSaid != null ? vSaid.getValueAsString() + "," : "") + vText, true);
      xSetStatus(StatusTask.Finished);
    }
  }

  /**
   * An empty subclass, so the sequence task can be registered under "seq" through its own class
   * name.
   */
  public static class Seq extends SequenceTask {
  }

  @Test
  void aBatchRunsItsSequenceWithItsVariablesAndStopsAtTheFirstFailure() throws Exception {
    Univers vUnivers = new Univers();
    Batch vBatch = new Batch();
    vBatch.declareInUniverse(vUnivers, "batch");
    SvcBatchDialog vDialog = vBatch.newDialog();
    vDialog.setContext(new Context());
    // Run synchronously, so the results can be read right after executeDialog returns.
    vDialog.setCdAction(SvcBatchDialog.CDACTION_EXECUTESYNCH);
    vDialog.setTaskStream(new StringReader("<seq><say text='a'/><say text='{said}b'/><say text=''/><say text='c'/></seq>"));
    vDialog.executeDialog();
    BatchContext vContext = vDialog.getTask().getContext();
    assertEquals("a,ab", vContext.getVariable("said").getValueAsString());

    Object[] vOut = new Object[2];
    // The status report of a batch with a failed task is still sent with 200.
    SvcBatchDialog.Sender.SINGLETON.sendDialogResult(vDialog, null, response(vOut));
    String vStatus = vOut[1].toString();
    assertEquals(200, vOut[0]);
    assertTrue(vStatus.contains("<seq") && vStatus.contains("status=\"Failed\"") && vStatus.contains("Nothing to say."), vStatus);
    assertFalse(vStatus.contains("said>c"), vStatus);

    // Run in the background, the task answers 202 with its id, then its status once done.
    SvcBatchDialog vAsync = vBatch.newDialog();
    vAsync.setContext(new Context());
    vAsync.setTaskStream(new StringReader("<say text='x'/>"));
    vAsync.executeDialog();
    // The id is what later dialogs use to reach the background task.
    String vId = vAsync.getTask().getId();
    SvcBatchDialog vGet = vBatch.newDialog();
    vGet.setCdAction(SvcBatchDialog.CDACTION_GETSTATUS);
    vGet.setTaskId(vId);
    // Polls the status until the task records an end time, or for at most 5 s.
    long vEnd = System.currentTimeMillis() + 5000;
    do {
      vGet.executeDialog();
    } while (vGet.getTask().getEndTime() == 0 && System.currentTimeMillis() < vEnd);
    SvcBatchDialog.Sender.SINGLETON.sendDialogResult(vGet, null, response(vOut));
    assertTrue(vOut[1].toString().contains("taskId=\"" + vId + "\""), vOut[1].toString());
    // CLOSE drops the task, so the following GETSTATUS answers 404.
    vGet.setCdAction(SvcBatchDialog.CDACTION_CLOSE);
    vGet.executeDialog();
    vGet.setCdAction(SvcBatchDialog.CDACTION_GETSTATUS);
    vGet.executeDialog();
    SvcBatchDialog.Sender.SINGLETON.sendDialogResult(vGet, null, response(vOut));
    assertEquals(404, vOut[0]);
  }

  /** WebDAV on a folder of the disk, through the connector. */
  static class SvcDav extends SvcBase {
    final Path fRoot;

    SvcDav(Path pRoot) {
      fRoot = pRoot;
    }

    @Override
    public ISvcDialog newDialog() {
      return new SvcSrcDavDialog(this) {
        @Override
        protected com.velvevo.src.ISrcNode xGetRoot() throws Exception {
          // The root node is built over the canonical form of the temporary folder.
          return com.velvevo.src.fs.basic.FsBasicFactory.newNodeFromCanonicalFile(fRoot.toFile().getCanonicalFile());
        }

        @Override
        public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
          // A plain WebdavParamsReader is used whatever the exec frame declares.
          return new WebdavParamsReader() {
          };
        }
      };
    }
  }

  @Test
  void webdavPutGetMkcolCopyPropfindAndDeleteOnASourceTree(@TempDir Path pDir) throws Exception {
    Univers vUnivers = new Univers();
    SvcDav vSvc = new SvcDav(pDir);
    vSvc.declareInUniverse(vUnivers, "dav");
    HttpRequestConnector vConnector = new HttpRequestConnector();
    vConnector.setExecFrame(new ExecFrameHttpServlet(vUnivers, null));
    UserSystem vUser = new UserSystem("alice");
    Object[] vOut = new Object[2];
    // The calls run in order and each depends on the earlier ones. A second MKCOL on /d gives 405,
    // a PUT creates (201) and then overwrites (204). A COPY to b.txt creates it (201), then
    // Overwrite F on the existing target gives 412, and copying /d into its own child gives 403.
    // DELETE removes the tree, so the last GET gives 404.
    String[][] vCalls = {
        // method, path, Destination, Overwrite, body, expected status
        {"MKCOL", "/d", null, null, null, "201"},
        {"MKCOL", "/d", null, null, null, "405"},
        {"PUT", "/d/a.txt", null, null, "hello", "201"},
        {"PUT", "/d/a.txt", null, null, "hello again", "204"},
        {"GET", "/d/a.txt", null, null, null, "200"},
        {"COPY", "/d/a.txt", "http://h/s/u/u/dav/b.txt", null, null, "201"},
        {"COPY", "/d/a.txt", "http://h/s/u/u/dav/b.txt", "F", null, "412"},
        {"COPY", "/d", "http://h/s/u/u/dav/d/e", null, null, "403"},
        {"PROPFIND", "/d", null, null, null, "207"},
        {"DELETE", "/d", null, null, null, "204"},
        {"GET", "/d/a.txt", null, null, null, "404"}};
    for (String[] vCall : vCalls) {
      Map<String, String> vHeaders = new HashMap<>();
      if (vCall[2] != null) vHeaders.put("Destination", vCall[2]);
      if (vCall[3] != null) vHeaders.put("Overwrite", vCall[3]);
      // Headers travel in the parameter map, which the proxy also answers for getHeader.
      HttpServletRequest vReq = davRequest(vCall[0], "/s/u/u/dav" + vCall[1], vHeaders, vCall[4]);
      // The path after the service's uri is passed as the residual path.
      IWSDialog vDialog = vConnector.createDialogFromServlet(vSvc, vUser, vReq, vCall[1]);
      vConnector.sendResponse(vDialog.hExecute(), vReq, response(vOut));
      assertEquals(vCall[5], String.valueOf(vOut[0]), vCall[0] + " " + vCall[1]);
      if (vCall[0].equals("GET") && vCall[5].equals("200")) assertEquals("hello again", vOut[1].toString());
      if (vCall[0].equals("PROPFIND")) {
        String vXml = vOut[1].toString();
        // 11 is the length of "hello again", the content left by the second PUT.
        assertTrue(vXml.contains("<href>/s/u/u/dav/d/</href>") && vXml.contains("<href>/s/u/u/dav/d/a.txt</href>") && vXml.contains("<getcontentlength>11</getcontentlength>"), vXml);
      }
    }
    // b.txt sits at the root and holds the copy made after the second PUT.
    assertEquals("hello again", Files.readString(pDir.resolve("b.txt")));
  }
}
