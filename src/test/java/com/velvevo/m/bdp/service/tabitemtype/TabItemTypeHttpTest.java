/*
 * Starts one embedded Jetty on a temporary data folder, creates workspace "it", then asks
 * tabitemtype for three item types. The param is the workspace code followed by the type's URI: a
 * shipped system type compiles (status 1), a malformed one fails (status 3 with a problem), and a
 * missing one answers 500.
 */
package com.velvevo.m.bdp.service.tabitemtype;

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
 * The item type tab of the shipped web application (tabitemtype, page /serv/tabitemtype.jsp) over
 * HTTP: the compile status of the item types of a workspace made by the test, an unknown one
 * answering an error.
 */
class TabItemTypeHttpTest {

  static WebappJetty sJetty;

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void itemTypesOfAWorkspace() throws Exception {
    // The request body gives the new workspace its type, uri doc_1 with key doc.
    assertEquals(200, sJetty.send("adminwsp?cdaction=CreateWsp&param=it", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8)).statusCode());

    HttpResponse<String> vFile = sJetty.send("tabitemtype?param=it/~system/file.ss.xml", null);
    assertEquals(200, vFile.statusCode());
    assertTrue(vFile.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
    // Status 1 with an empty itemType element: the shipped file type compiles without problems.
    assertEquals("<itemType xmlns=\"scenari\" status=\"1\"></itemType>", vFile.body());

    // Truncated XML on purpose, so compiling this type fails with a parse error.
    assertEquals(200, sJetty.send("wspsrc?cdaction=PutSrc&param=it&refUri=/models/bad.ss.xml", "<itemType><bdp".getBytes(StandardCharsets.UTF_8)).statusCode());
    // The same tab answers with or without cdaction=TabItemType, as the requests at 476 and here
    // show.
    String vBad = sJetty.send("tabitemtype?cdaction=TabItemType&param=it/models/bad.ss.xml", null).body();
    assertTrue(vBad.startsWith("<itemType xmlns=\"scenari\" status=\"3\"><problem level=\"Error\" code=\"system.echecCompilation\""), vBad);
    assertTrue(vBad.contains("SAXParseException") && vBad.endsWith("/></itemType>"), vBad);

    HttpResponse<String> vNone = sJetty.send("tabitemtype?param=it/models/none.ss.xml", null);
    // An item type with no source behind it answers 500 and an error text naming it.
    assertEquals(500, vNone.statusCode());
    assertTrue(vNone.body().contains("text=\"Le type d'item 'it/models/none.ss.xml' est inconnu.\""), vNone.body());
  }
}
