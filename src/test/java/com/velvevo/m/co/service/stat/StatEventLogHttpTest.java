package com.velvevo.m.co.service.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The services eventlog and stat of the shipped universe: the requests to eventlog are recorded in the
 * log files of its folder, stat counts them per value of their field "type" (stats/statdefs.xml) and
 * shows the result file of the day.
 */
class StatEventLogHttpTest {

  static WebappJetty sJetty;

  static String sBase;

  static HttpResponse<String> get(String pQuery) throws Exception {
    return WebappJetty.get(sBase + pQuery);
  }

  @BeforeAll
  static void startJetty() throws Exception {
    // Not removed after the class: the universe main, loaded once, keeps the data folder of its first load.
    Path vData = Files.createTempDirectory("velvevo-data");
    sJetty = WebappJetty.start(WebappJetty.admin(vData));
    sBase = sJetty.fBase;
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void eventsCountedPerTypeInTheView() throws Exception {
    // Two "view" events and one "edit", three in total.
    for (String vType : new String[] { "view", "edit", "view" }) {
      assertEquals(200, get("eventlog?type=" + vType + "&page=/a").statusCode());
    }
    // Refresh reads the closed log files only: the events are still in the file being written.
    assertEquals(200, get("stat?cdaction=Refresh").statusCode());
    // Until a refresh includes the current log file, the day has no result file, so the view
    // answers 404.
    assertEquals(404, get("stat?cdaction=ShowView&cdstat=events&cdview=xml").statusCode());
    // RefreshToNow also reads the file being written, which brings in the three events.
    assertEquals(200, get("stat?cdaction=RefreshToNow").statusCode());
    HttpResponse<String> vView = get("stat?cdaction=ShowView&cdstat=events&cdview=xml");
    assertEquals(200, vView.statusCode(), vView.body());
    assertTrue(vView.body().contains("<type v=\"view\"><nb occ=\"2\"/></type><type v=\"edit\"><nb occ=\"1\"/></type><total occ=\"3\"/>"), vView.body());
    // An unknown stat and an unknown view both answer 404.
    assertEquals(404, get("stat?cdaction=ShowView&cdstat=nope&cdview=xml").statusCode());
    assertEquals(404, get("stat?cdaction=ShowView&cdstat=events&cdview=nope").statusCode());
  }
}
