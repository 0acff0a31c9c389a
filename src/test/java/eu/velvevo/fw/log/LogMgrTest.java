/*
 * Checks the logging manager on four paths. An exception published with an added message reaches a
 * stream subscriber, the added message first and the exception's own message after it. A checked
 * exception wrapped into a runtime one keeps its chain of messages. A message prints alone or
 * numbered with its parents. A trace point publishes only while its trace is active, statically
 * or, in selective mode, for the current thread. Subscribers are registered on the static LogMgr,
 * so the trace test removes its handler in a finally block.
 */
package eu.velvevo.fw.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.s.fw.log.HTraceMgr;

import eu.velvevo.fw.log.ILogMsg.LogType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogMgrTest {

  @Test
  void publishedExceptionReachesStreamWithItsMessages() {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // The PrintStream flushes automatically, so vOut already holds the published text when it is
    // read just below.
    LogMgr.subscribeAsString(new PrintStream(vOut, true), true);
    RuntimeException vEx = LogMgr.newException("Workspace code '%s' not found.", "wspA");
    // This message is typed Warning and comes out as the first numbered entry, "1--- Warning", as
    // checked below.
    LogMgr.addMessage(vEx, "Loading service '%s' failed in '%s'.", LogType.Warning, "svcB", "/wspA");
    LogMgr.publishException(vEx);

    String vText = vOut.toString();
    // The message added last must be printed before the one the exception was created with, so
    // vFirst must be greater than vLast.
    int vLast = vText.indexOf("Loading service 'svcB' failed in '/wspA'.");
    int vFirst = vText.indexOf("Workspace code 'wspA' not found.");
    assertTrue(vLast >= 0 && vFirst > vLast, vText);
    assertTrue(vText.startsWith("1--- Warning"), vText);
    // The test method's name can only appear through a stack frame, which shows that the stack
    // trace was written to the stream.
    assertTrue(vText.contains("LogMgrTest.publishedExceptionReachesStreamWithItsMessages"), "stack trace kept: " + vText);
    // Publishing removed the exception's messages: only its stack trace is left.
    assertFalse(LogMgr.getMessage(vEx).readAsTextFormat(true).contains("svcB"));
  }

  @Test
  void wrappedCheckedExceptionKeepsItsMessages() {
    IOException vIo = new IOException("disk");
    LogMgr.addMessage(vIo, "Reading '%s' failed.", "a.xml");
    // The wrapped exception's message is "Import failed", its parent is the message added to the
    // IOException, and two levels up the chain ends with a message of type Exception.
    RuntimeException vWrap = LogMgr.wrapMessage(vIo, "Import failed");
    ILogMsg vMsg = LogMgr.getMessage(vWrap);
    assertEquals("Import failed", vMsg.toString());
    assertEquals("Reading 'a.xml' failed.", vMsg.getParentMsg().toString());
    assertEquals(LogType.Exception, vMsg.getParentMsg().getParentMsg().getMsgType());
  }

  @Test
  void textFormatOfAMessageAndItsParents() {
    LogMsg vMsg = new LogMsg("Loading workspace %s failed.", LogType.FatalError, "w1");
    vMsg.setParentMsg(new LogMsg("Disk full"));
    // With false only this message prints, unnumbered, as "--- FatalError : "; with true each
    // level is numbered from 1, and the parent, built without a type, prints as Error.
    String vAlone = vMsg.readAsTextFormat(false);
    String vAll = vMsg.readAsTextFormat(true);
    assertTrue(vAlone.startsWith("--- FatalError : ") && vAlone.contains("Loading workspace w1 failed."), vAlone);
    assertFalse(vAlone.contains("Disk full"), vAlone);
    assertTrue(vAll.startsWith("1--- FatalError") && vAll.contains("2--- Error") && vAll.contains("Disk full"), vAll);
  }

  @Test
  void traceIsPublishedOnlyWhenActive() {
    // A code made from the class name gives a trace of its own, which this test can switch on
    // statically.
    String vCode = LogMgrTest.class.getName() + ".trace";
    TracePoint vTrace = TraceMgr.register(vCode, "Test trace");
    List<String> vReceived = new ArrayList<String>();
    ILogMsgHandlerAsObject vHandler = pMsg -> vReceived.add(pMsg.getMsgType() + ":" + pMsg);
    LogMgr.subscribeAsObject(vHandler, true);
    try {
      // The trace is not active yet, so this message must not reach the handler.
      vTrace.publishDebug("hidden %s", 1);
      HTraceMgr.hSetStaticActiveTrace(vCode, true);
      // Once the trace is active, a debug message arrives typed Info, prefixed with "[" + code +
      // "] ".
      vTrace.publishDebug("shown %s", 2);
      // In selective mode static activation is no longer enough: the current thread must be marked
      // as traced too, so the next error is dropped.
      HTraceMgr.hSetThreadSelectiveMode(true);
      vTrace.publishError("not a traced thread");
      HTraceMgr.hSetThreadActiveTrace(true);
      vTrace.publishError("traced thread");
    } finally {
      // Resets the thread flags and removes the handler even when an assertion fails, so that
      // later publications do not reach this list.
      HTraceMgr.hSetThreadSelectiveMode(false);
      HTraceMgr.hSetThreadActiveTrace(false);
      LogMgr.unsubscribeAsObject(vHandler, true);
    }
    // Published after unsubscribing: it must not appear in vReceived.
    vTrace.publishDebug("after unsubscribe");
    assertEquals(List.of("Info:[" + vCode + "] shown 2", "Error:[" + vCode + "] traced thread"), vReceived);
  }
}
