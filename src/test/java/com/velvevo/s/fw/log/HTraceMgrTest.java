/*
 * Checks three things about traces in the static trace manager. A trace switched on before its
 * registration is active once registered, and an unactivated trace publishes nothing. Warnings and
 * published exceptions both reach a reader subscribed to the log manager. The reader only collects
 * into a list, and it is unsubscribed in finally so that later messages are not collected.
 */
package com.velvevo.s.fw.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HTraceMgrTest {

  /** Le fichier d'initialisation active une trace avant que sa classe ne l'enregistre. */
  @Test
  void configuredTraceReachesHLogMgrReaders() {
    // The class name makes the code unique in the static manager shared by the whole JVM.
    String vCode = HTraceMgrTest.class.getName() + ".configured";
    HTraceMgr.hSetStaticActiveTrace(vCode, true);
    HTrace vTrace = HTraceMgr.hRegister(vCode, "Test");
    // This trace is not activated, so its debug message is expected to be dropped, which is why
    // two messages are expected and not three.
    HTrace vOff = HTraceMgr.hRegister(vCode + ".off");
    List<IHLogMessage> vReceived = new ArrayList<IHLogMessage>();
    // A method reference to the list's add serves as the reader.
    IHLogReaderObject vReader = vReceived::add;
    HLogMgr.hSubscribeObject(vReader);
    try {
      vOff.hPublishDebug("never");
      vTrace.hPublishWarning("compiled");
      Exception vEx = HLogMgr.hNewException("Source missing");
      HLogMgr.hPublishException(vEx, "Load failed");
    } finally {
      HLogMgr.hUnsubscribeObject(vReader);
    }
    assertEquals(2, vReceived.size());
    // The first message is the warning, and its text carries the trace code in brackets before the
    // message.
    assertEquals("Warning", vReceived.get(0).hGetType());
    assertTrue(vReceived.get(0).hGetString().contains("[" + vCode + "] compiled"));
    String vText = vReceived.get(1).hGetString();
    // The publishing text 'Load failed' is expected to come before the exception's own message.
    assertTrue(vText.indexOf("Load failed") < vText.indexOf("Source missing"), vText);
    // The registered trace is expected among those hGetTraces returns.
    assertTrue(HTraceMgr.hGetTraces().contains(vTrace));
  }
}
