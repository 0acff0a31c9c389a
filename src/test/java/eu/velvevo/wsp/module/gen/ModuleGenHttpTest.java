/*
 * Starts an embedded server once for all tests, creates workspace gw and puts two pages and a text
 * file in it. The tests then call generation and admin services over HTTP and check answers and
 * files on disk. sWsps, read from the server's answer, locates the workspace folders for those
 * file checks. The migration tests each create their own workspace and place update scripts under
 * the resource folder before calling MigrateUpdateWspType.
 */
package eu.velvevo.wsp.module.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generation module of the shipped item type page.ss.xml (gen_web) over HTTP: batch generate, itemDynGen and
 * wspGen on items of a workspace; and adminWsp MigrateUpdateWspType running the scripts of the new type.
 */
class ModuleGenHttpTest {

  /**
   * Shared by every test; started in startJetty and stopped in stopJetty.
   */
  static WebappJetty sJetty;

  /** The folder of the workspaces, as the server gives it (the universe reads its data folder once a run). */
  static Path sWsps;

  /**
   * A null body is passed as null bytes, and the answer is kept as raw bytes so zips can be read
   * from it.
   */
  static HttpResponse<byte[]> send(String pQuery, String pBody) throws Exception {
    return sJetty.send(pQuery, pBody == null ? null : pBody.getBytes(StandardCharsets.UTF_8), HttpResponse.BodyHandlers.ofByteArray());
  }

  static String text(HttpResponse<byte[]> pResp) {
    return new String(pResp.body(), StandardCharsets.UTF_8);
  }

  static String generate(String pItem) throws Exception {
    return generate(pItem, "");
  }

  /** The generate task of pItem, holding the sequence tasks pTasks. */
  static String generate(String pItem, String pTasks) throws Exception {
    // destPath is gw/~gen followed by the item uri, so /p1.xml gives gw/~gen/p1.xml. The whole
    // task is URL-encoded into the query, and the synchronous answer is its status text.
    String vTask = "<generate wspCode='gw' rootItemUri='" + pItem + "' type='web' destPath='gw/~gen" + pItem + "'>" + pTasks + "</generate>";
    return text(send("batch?cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(vTask, StandardCharsets.UTF_8), null));
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    String vInfo = text(send("adminwsp?cdaction=CreateWsp&param=gw", "<wspType uri='doc' key='doc' version='1.0'/>"));
    // Keeps what precedes /gw/sources in the content attribute: content="/d/wsps/gw/sources" gives
    // /d/wsps.
    sWsps = Path.of(vInfo.replaceAll("(?s).*content=\"([^\"]*)/gw/sources\".*", "$1"));
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=gw&refUri=/p1.xml", "<page>one</page>").statusCode());
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=gw&refUri=/p2.xml", "<page>two</page>").statusCode());
    // /a.txt is a plain text item; a later test generates it to reach the unknown generator case.
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=gw&refUri=/a.txt", "plain").statusCode());
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  /** The names of the entries of a zip. */
  static String entries(byte[] pZip) throws Exception {
    StringBuilder vNames = new StringBuilder();
    try (ZipInputStream vIn = new ZipInputStream(new ByteArrayInputStream(pZip))) {
      // Reads entries until getNextEntry returns null, joining the names with spaces.
      for (var vEntry = vIn.getNextEntry(); vEntry != null; vEntry = vIn.getNextEntry()) vNames.append(vEntry.getName()).append(' ');
    }
    // The trailing space is trimmed, so a zip with one entry gives just its name.
    return vNames.toString().trim();
  }

  @Test
  void aBatchGenerateWritesTheSiteOfEachItemInTheGenerationFolderThatWspGenDescribes() throws Exception {
    for (String vItem : new String[] { "/p1.xml", "/p2.xml" }) {
      String vStatus = generate(vItem);
      assertTrue(vStatus.contains("status=\"Finished\""), vStatus);
      // The generator code web is added below destPath, so /p1.xml is written to
      // gw/~gen/p1.xml/web.
      Path vDest = sWsps.resolve("gw/~gen" + vItem + "/web");
      assertTrue(Files.isRegularFile(vDest.resolve("index.html")) && Files.isRegularFile(vDest.resolve("lib-sc/page.css")), vItem);
      // The scar holds one entry named after the item without its leading slash, for example
      // p1.xml.
      assertEquals(vItem.substring(1), entries(Files.readAllBytes(vDest.resolve("co/index.scar"))));
    }
    String vInfo = text(send("wspGen?param=gw&refUri=/p1.xml&codeGen=web", null));
    assertTrue(vInfo.contains("status=\"ok\"") && vInfo.contains("uriPub=\"/p1.xml/web/co/index.scar\"") && vInfo.contains("<skin code=\"default\""), vInfo);
  }

  /** A batch generate without sequence tasks answers the status of its ended generation, as wspGen gives it. */
  @Test
  void aFinishedGenerateAnswersTheGenerationsFinalStatus() throws Exception {
    String vStatus = generate("/p2.xml");
    // Takes the status attribute of the gen element from the wspGen answer.
    String vGen = text(send("wspGen?param=gw&refUri=/p2.xml&codeGen=web", null)).replaceAll("(?s).*<gen [^>]*status=\"([^\"]*)\".*", "$1");
    // The batch answer carries the same genStatus as wspGen and it is not working, so the
    // generation had ended when the answer came.
    assertTrue(vStatus.contains("genStatus=\"" + vGen + "\" status=\"Finished\"") && !vGen.equals("working"), vGen + " " + vStatus);
  }

  /** Its sequence tasks run after the generation, whose final status the answer gives, as wspGen does. */
  @Test
  void aGenerateThatHoldsTasksRunsThemAndAnswersTheGenerationsFinalStatus() throws Exception {
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=gw&refUri=/zz.txt", "gone").statusCode());
    // The put text lands under gw/sources on disk, which is the file the sequence task must
    // delete.
    assertTrue(Files.exists(sWsps.resolve("gw/sources/zz.txt")));
    String vStatus = generate("/p1.xml", "<deleteSrcNode wspCode='gw' refUri='/zz.txt'/>");
    assertTrue(vStatus.contains("genStatus=\"ok\" status=\"Finished\""), vStatus);
    // The file is gone, so the deleteSrcNode sequence task ran as part of the batch.
    assertFalse(Files.exists(sWsps.resolve("gw/sources/zz.txt")), vStatus);
  }

  @Test
  void aGenerateOnAnItemWhoseTypeHasNoGeneratorFailsWithItsMessage() throws Exception {
    String vStatus = generate("/a.txt");
    assertTrue(vStatus.contains("status=\"Failed\"") && vStatus.contains("Generator type 'web' for root item /a.txt in Workspace gw is unknown."), vStatus);
    // The answer holds the message without stack trace lines, which start with a tab and "at ".
    assertFalse(vStatus.contains("\tat "), vStatus);
  }

  @Test
  void itemDynGenAnswersThePageOfAnItemGeneratedOnTheFly() throws Exception {
    // The path after itemDynGen selects a file of the generated result, here the scar, then the
    // stylesheet below.
    HttpResponse<byte[]> vResp = send("itemDynGen/co/index.scar?param=gw&refUri=/p2.xml&codeGen=web", null);
    assertEquals(200, vResp.statusCode(), text(vResp));
    assertEquals("p2.xml", entries(vResp.body()));
    assertEquals("body { margin: 2em; }\n", text(send("itemDynGen/lib-sc/page.css?param=gw&refUri=/p2.xml&codeGen=web", null)));
  }

  @Test
  void migrateUpdateWspTypeRunsTheUpdateScriptOfTheNewType() throws Exception {
    send("adminwsp?cdaction=CreateWsp&param=mg", "<wspType uri='doc' key='doc' version='1.0'/>");
    // The script goes in the folder the test expects for the new docRes version, in updtTo_2.0.
    // Its echo writes to ${vWspRoot}, which the assert finds as mg/sources.
    Path vScript = sWsps.resolve(".res/data/docRes/2/0/0/content/updtTo_2.0/build.xml");
    Files.createDirectories(vScript.getParent());
    Files.writeString(vScript, "<project default='m'><target name='m'><echo file='${vWspRoot}/migrated.txt'>2.0</echo></target></project>");
    String vNewType = "<wspType uri='doc' key='doc' version='2.0'><res key='docRes' version='2.0'/></wspType>";
    assertTrue(text(send("adminWsp?cdaction=IsMigrationNeeded&param=mg", vNewType)).contains("<migrationNeeded/>"));
    HttpResponse<byte[]> vResp = send("adminWsp?cdaction=MigrateUpdateWspType&param=mg", vNewType);
    assertEquals(200, vResp.statusCode(), text(vResp));
    assertEquals("2.0", Files.readString(sWsps.resolve("mg/sources/migrated.txt")));
    // The stored version is written in the form 2.0.000.
    assertTrue(Files.readString(sWsps.resolve("mg/sources/.wspmeta")).contains("version=\"2.0.000\""));
  }

  /** The update scripts of the new type run in the order of their versions, 9.0 before 10.0. */
  @Test
  void migrateUpdateWspTypeRunsTheUpdateScriptsInVersionOrder() throws Exception {
    send("adminwsp?cdaction=CreateWsp&param=mo", "<wspType uri='doc' key='doc' version='1.0'/>");
    for (String vVersion : new String[] { "9.0", "10.0" }) {
      // Both scripts go in the 10.0 resource folder. As strings "10.0" sorts before "9.0", so the
      // expected order 9.0 then 10.0 shows the versions are compared as numbers.
      Path vScript = sWsps.resolve(".res/data/docRes/10/0/0/content/updtTo_" + vVersion + "/build.xml");
      Files.createDirectories(vScript.getParent());
      // append='true' lets each script add its version to the same file instead of replacing it.
      Files.writeString(vScript, "<project default='m'><target name='m'><echo file='${vWspRoot}/order.txt' append='true'>" + vVersion + " </echo></target></project>");
    }
    String vNewType = "<wspType uri='doc' key='doc' version='10.0'><res key='docRes' version='10.0'/></wspType>";
    assertEquals(200, send("adminWsp?cdaction=MigrateUpdateWspType&param=mo", vNewType).statusCode());
    assertEquals("9.0 10.0 ", Files.readString(sWsps.resolve("mo/sources/order.txt")));
  }

  /** A migration script that fails stops the migration: the workspace keeps its type. */
  @Test
  void aFailingMigrationScriptLeavesTheOldType() throws Exception {
    send("adminwsp?cdaction=CreateWsp&param=mf", "<wspType uri='doc' key='doc' version='1.0'/>");
    Path vScript = sWsps.resolve(".res/data/docRes/3/0/0/content/updtTo_3.0/build.xml");
    Files.createDirectories(vScript.getParent());
    // The fail task makes the script's build fail with the message broken.
    Files.writeString(vScript, "<project default='m'><target name='m'><fail message='broken'/></target></project>");
    send("adminWsp?cdaction=MigrateUpdateWspType&param=mf", "<wspType uri='doc' key='doc' version='3.0'><res key='docRes' version='3.0'/></wspType>");
    // The workspace meta still has no 3.0 after the failed migration.
    assertFalse(Files.readString(sWsps.resolve("mf/sources/.wspmeta")).contains("3.0"));
  }

  /** After MigrateUpdateWspType, whose new type declares a resource, the workspace's type is the new one. */
  @Test
  void aMigratedWorkspaceHasTheNewType() throws Exception {
    send("adminwsp?cdaction=CreateWsp&param=mt", "<wspType uri='doc' key='doc' version='1.0'/>");
    String vNewType = "<wspType uri='doc' key='doc' version='2.0'><res key='docRes' version='2.0'/></wspType>";
    assertEquals(200, send("adminWsp?cdaction=MigrateUpdateWspType&param=mt", vNewType).statusCode());
    String vInfo = text(send("adminWsp?cdaction=InfoWsp&param=mt", null));
    // InfoWsp answers the type as JSON, and its version is 2.0.000.
    assertTrue(vInfo.contains("\"wspType\":{\"isOption\":false,\"key\":\"doc\",\"lang\":null,\"uri\":\"doc\",\"title\":null,\"version\":\"2.0.000\"}"), vInfo);
  }
}
