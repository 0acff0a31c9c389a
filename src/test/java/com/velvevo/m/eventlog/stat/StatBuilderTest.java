package com.velvevo.m.eventlog.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.s.eventlog.EventLog;
import com.velvevo.s.eventlog.EventLogRecorder;
import com.velvevo.s.eventlog.EventLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Events recorded by the EventLogRecorder become stats: filtered, split per period (GMT day) and per
 * base value, counted per axis value, and added to on a later run.
 */
class StatBuilderTest {

  static final String DEFS = "<statistics>\n"
      + " <statdef code='visits' title='Visites' period='D'>\n"
      + "  <filter field='type' value='view'/>\n"
      + "  <base code='user' field='user'/>\n"
      + "  <results>\n"
      + "   <axe code='page' field='page'><data code='hits'/></axe>\n"
      + "   <data code='total'/>\n"
      + "  </results>\n"
      + " </statdef>\n"
      + "</statistics>";

  @TempDir
  File fDir;

  static void log(EventLogger pLogger, String pWhen, String pType, String pUser, String pPage) {
    EventLog vLog = new EventLog(Instant.parse(pWhen).toEpochMilli());
    vLog.addField("type", pType);
    vLog.addField("user", pUser);
    vLog.addField("page", pPage);
    pLogger.log(vLog);
  }

  static String read(File pFile) throws Exception {
    return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  void eventLogsGiveStatsPerDayAndBase() throws Exception {
    File vDefs = new File(fDir, "stats.xml");
    Files.write(vDefs.toPath(), DEFS.getBytes(StandardCharsets.UTF_8));
    EventLogger vLogger = new EventLogger();
    EventLogRecorder vRecorder = new EventLogRecorder();
    vRecorder.setFolderRoot(new File(fDir, "logs"));
    vRecorder.startRecord(vLogger);
    log(vLogger, "2026-03-02T10:15:00Z", "view", "ann", "/a");
    log(vLogger, "2026-03-02T11:00:00Z", "view", "ann", "/b");
    log(vLogger, "2026-03-02T12:00:00Z", "view", "bob", "/a");
    log(vLogger, "2026-03-02T13:00:00Z", "edit", "ann", "/a");
    log(vLogger, "2026-03-03T09:00:00Z", "view", "ann", "/a");

    StatBuilder vBuilder = new StatBuilder();
    vBuilder.setFileStatDefs(vDefs);
    vBuilder.setFolderStats(new File(fDir, "stats"));
    vBuilder.setFolderInternalData(new File(fDir, "internal"));
    vBuilder.setLogRecorder(vRecorder);
    vBuilder.loadStatDefs();
    vBuilder.updateStats(true);

    File vResults = new File(fDir, "stats/results");
    File vAnn = new File(vResults, "D/2026/03/02/user/ann/visits.xml");
    String vXml = read(vAnn);
    assertTrue(vXml.contains("from=\"2026/03/02 00:00:00:000\""), vXml);
    assertTrue(vXml.contains("<base user=\"ann\"/>"), vXml);
    assertTrue(vXml.contains("<page v=\"/a\"><hits occ=\"1\"/></page><page v=\"/b\"><hits occ=\"1\"/></page><total occ=\"2\"/>"), vXml);
    assertTrue(read(new File(vResults, "D/2026/03/02/user/bob/visits.xml")).contains("<total occ=\"1\"/>"));
    assertTrue(read(new File(vResults, "D/2026/03/03/user/ann/visits.xml")).contains("<total occ=\"1\"/>"));
    // The "edit" event is filtered out: it gave no count, not even under its own page.
    assertFalse(vXml.contains("occ=\"3\""));

    // A later run reads only the new logs and adds to the stored results.
    log(vLogger, "2026-03-02T18:00:00Z", "view", "ann", "/b");
    vBuilder.updateStats(true);
    assertTrue(read(vAnn).contains("<page v=\"/a\"><hits occ=\"1\"/></page><page v=\"/b\"><hits occ=\"2\"/></page><total occ=\"3\"/>"), read(vAnn));
    vRecorder.stopRecord();
  }

  /**
   * A log its recorder never closed (the server stopped short, inside an entry) is closed by the builder,
   * its whole entries counted once.
   */
  @Test
  void anUnclosedLogIsCountedOnce() throws Exception {
    File vDefs = new File(fDir, "stats.xml");
    Files.write(vDefs.toPath(), DEFS.getBytes(StandardCharsets.UTF_8));
    EventLogger vLogger = new EventLogger();
    EventLogRecorder vStopped = new EventLogRecorder();
    vStopped.setFolderRoot(new File(fDir, "logs"));
    vStopped.startRecord(vLogger);
    log(vLogger, "2026-03-02T10:15:00Z", "view", "ann", "/a");
    log(vLogger, "2026-03-02T11:00:00Z", "view", "ann", "/b");
    // The server stopped while writing a third entry: the log ends inside it.
    File vCut = Files.walk(new File(fDir, "logs").toPath()).filter(Files::isRegularFile).findFirst().get().toFile();
    String vLog = read(vCut);
    int vStart = vLog.lastIndexOf("<log");
    Files.write(vCut.toPath(), vLog.substring(vStart, vLog.indexOf("</user>", vStart) + 7).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    // The next start records into a new file; the first one keeps no closing tag.
    EventLogRecorder vRecorder = new EventLogRecorder();
    vRecorder.setFolderRoot(new File(fDir, "logs"));
    EventLogger vNext = new EventLogger();
    vRecorder.startRecord(vNext);
    log(vNext, "2026-03-02T12:00:00Z", "view", "bob", "/c");

    StatBuilder vBuilder = new StatBuilder();
    vBuilder.setFileStatDefs(vDefs);
    vBuilder.setFolderStats(new File(fDir, "stats"));
    vBuilder.setFolderInternalData(new File(fDir, "internal"));
    vBuilder.setLogRecorder(vRecorder);
    vBuilder.loadStatDefs();
    vBuilder.updateStats(true);

    String vXml = read(new File(fDir, "stats/results/D/2026/03/02/user/ann/visits.xml"));
    assertTrue(vXml.contains("<page v=\"/a\"><hits occ=\"1\"/></page><page v=\"/b\"><hits occ=\"1\"/></page><total occ=\"2\"/>"), vXml);
    // The cut entry is not carried into the next log's first entry.
    String vBob = read(new File(fDir, "stats/results/D/2026/03/02/user/bob/visits.xml"));
    assertTrue(vBob.contains("<page v=\"/c\"><hits occ=\"1\"/></page><total occ=\"1\"/>"), vBob);
    vRecorder.stopRecord();
  }
}
