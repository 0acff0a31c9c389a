/*
 * Drives the workspace services of one embedded Jetty server over HTTP with java.net.http. The
 * server is started once before all tests and stopped after them, so every test shares it and
 * creates workspaces under its own codes (alpha, beta, imp, norm, noparams, gamma, drf1, ctid1).
 * send builds each request from the shared base URL and PUTs a body when one is given. text
 * asserts a 200 status and decodes the answer as UTF-8, and enc URL-encodes query values. Answers
 * are checked by substring and regex matches on the returned XML or JSON, and some tests add
 * checks on the file-system paths the server reports.
 */
package eu.velvevo.wsp.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;
import eu.velvevo.wsp.pack.impl.PackMgrTest;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workspace services of the shipped web application (web.xml, init.xml, univers.xml) on an
 * embedded Jetty, over HTTP: two workspaces created and listed, two items stored and read back, an
 * item found by its name, one workspace deleted, an unknown workspace refused; a workspace
 * exported as a zip; drafts committed and reverted (drf), content ids of items (ctId).
 */
class WspServicesHttpTest {

  /**
   * Shared by all tests: set in startJetty and stopped in stopJetty, so workspaces made by one
   * test stay on the server for the next.
   */
  static WebappJetty sJetty;

  /**
   * Service names such as adminwsp are appended directly to this base, so it must already end with
   * the path separator.
   */
  static String sBase;

  /**
   * A null body leaves the builder's default method, GET. A non-null body, even an empty array,
   * makes the request a PUT with an octet-stream type. The status is not checked here, so callers
   * can assert error answers such as 500.
   */
  HttpResponse<byte[]> send(String pQuery, byte[] pBody) throws Exception {
    HttpRequest.Builder vReq = WebappJetty.request(sBase + pQuery);
    if (pBody != null) vReq.header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return WebappJetty.sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /**
   * Fails the test on any status other than 200, naming the query in the failure message.
   */
  String text(String pQuery) throws Exception {
    HttpResponse<byte[]> vResp = send(pQuery, null);
    assertEquals(200, vResp.statusCode(), pQuery);
    return new String(vResp.body(), StandardCharsets.UTF_8);
  }

  /**
   * Form encoding: the quotes and parentheses of createParams values are percent-escaped, and
   * spaces become '+'.
   */
  static String enc(String pValue) {
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sBase = sJetty.fBase;
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void workspacesOverHttp() throws Exception {
    // The body of CreateWsp is the workspace type declaration.
    byte[] vWspType = "<wspType uri='doc_1' key='doc' title='Documents'/>".getBytes(StandardCharsets.UTF_8);
    String vInfo = null;
    // For alpha, createParams follows the code, so param is just 'alpha' and the workspace gets
    // the title Alpha. beta has no params, which the List check below shows as a wsp element
    // without a title.
    for (String vCreate : new String[] { "alpha&createParams=" + enc("(title'Alpha')"), "beta" }) {
      // Only the body's status="ok" is asserted, not the HTTP status. vInfo keeps the last answer,
      // beta's, for the content path read below.
      vInfo = new String(send("adminwsp?cdaction=CreateWsp&param=" + vCreate, vWspType).body(), StandardCharsets.UTF_8);
      assertTrue(vInfo.contains("status=\"ok\""), vInfo);
    }
    // Les sources de beta, dans le dossier des données de l'univers.
    Matcher vContent = Pattern.compile("content=\"([^\"]+)\"").matcher(vInfo);
    assertTrue(vContent.find(), vInfo);
    // The content attribute is a directory on disk. It must exist now and must be gone once beta
    // is deleted with deleteContent, which shows that the deletion reaches the files.
    Path vBetaSources = Path.of(vContent.group(1));
    assertTrue(Files.isDirectory(vBetaSources));
    String vList = text("adminwsp?cdaction=List");
    assertTrue(vList.contains("<wsp code=\"alpha\" title=\"Alpha\"/>") && vList.contains("<wsp code=\"beta\"/>"), vList);

    byte[] vA = "Hello alpha\n".getBytes(StandardCharsets.UTF_8);
    // The accented characters make the byte comparison on read-back catch any re-encoding of the
    // stored content.
    byte[] vB = "<doc>\u00e9t\u00e9</doc>".getBytes(StandardCharsets.UTF_8);
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=alpha&refUri=/a.txt", vA).statusCode());
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=alpha&refUri=/docs/b.xml", vB).statusCode());
    assertArrayEquals(vA, send("wspsrc?cdaction=GetSrc&param=alpha&refUri=/a.txt&format=stream", null).body());
    // No cdaction here: without it the service still returns the same bytes as GetSrc.
    assertArrayEquals(vB, send("wspsrc?param=alpha&refUri=/docs/b.xml&format=stream", null).body());

    assertEquals("{\"results\":[\"/docs/b.xml\"]}", text("search?param=alpha&format=jsonArrayUris&request="
        + enc("<request><where><exp type='com.velvevo.src.search.exp.RegexpUri' regexp='.*/b\\.xml'/></where></request>")));

    // deleteContent'true' asks for the sources to be removed as well, which the directory check
    // below relies on.
    assertTrue(text("adminwsp?cdaction=DeleteWsp&param=beta&deleteParams=" + enc("(deleteContent'true')")).contains("<ok/>"));
    vList = text("adminwsp?cdaction=List");
    assertTrue(vList.contains("alpha") && !vList.contains("beta"), vList);
    assertFalse(Files.exists(vBetaSources));

    // A read on a workspace code that does not exist answers 500, with the message in the body.
    HttpResponse<byte[]> vUnknown = send("wspsrc?cdaction=GetSrc&param=none&refUri=/a.txt&format=stream", null);
    assertEquals(500, vUnknown.statusCode());
    assertTrue(new String(vUnknown.body(), StandardCharsets.UTF_8).contains("Workspace 'none' unknown."));
  }

  @Test
  void workspaceCreatedFromAnArchiveByTheNewestReader() throws Exception {
    // The archive is built in memory, with one entry at the root and one in a subfolder f.
    java.io.ByteArrayOutputStream vZipped = new java.io.ByteArrayOutputStream();
    try (java.util.zip.ZipOutputStream vZip = new java.util.zip.ZipOutputStream(vZipped)) {
      for (String vName : new String[] { "e.txt", "f/g.xml" }) {
        vZip.putNextEntry(new ZipEntry(vName));
        vZip.write(("<doc>" + vName + "</doc>").getBytes(StandardCharsets.UTF_8));
      }
    }
    // The adminWsp path, with a capital W, answers JSON (wspCd, title), while adminwsp answers
    // XML. Each entry of the posted zip becomes an item of the new workspace imp.
    String vInfo = new String(send("adminWsp?cdaction=CreateWspImport&param=imp&createParams=" + enc("(title'Imported')"), vZipped.toByteArray()).body(), StandardCharsets.UTF_8);
    assertTrue(vInfo.contains("\"wspCd\":\"imp\"") && vInfo.contains("\"title\":\"Imported\""), vInfo);
    String vList = text("adminwsp?cdaction=List");
    assertTrue(vList.contains("<wsp code=\"imp\" title=\"Imported\"/>"), vList);
    // La liste json de la dernière génération : le fournisseur et chaque atelier, son code et son titre.
    String vJsonList = text("adminWsp?cdaction=List");
    assertTrue(vJsonList.startsWith("{\"wspProvider\":{") && vJsonList.contains("\"wspCd\":\"imp\"") && vJsonList.contains("\"title\":\"Imported\""), vJsonList);
    // Each entry comes back at its own path, including f/g.xml under folder f.
    assertEquals("<doc>e.txt</doc>", text("wspsrc?cdaction=GetSrc&param=imp&refUri=/e.txt&format=stream"));
    assertEquals("<doc>f/g.xml</doc>", text("wspsrc?cdaction=GetSrc&param=imp&refUri=/f/g.xml&format=stream"));
    // Un atelier de même code existe : l'archive n'est pas importée.
    vZipped.reset();
    try (java.util.zip.ZipOutputStream vZip = new java.util.zip.ZipOutputStream(vZipped)) {
      vZip.putNextEntry(new ZipEntry("e.txt"));
      vZip.write("<doc>other</doc>".getBytes(StandardCharsets.UTF_8));
    }
    // Importing again under the existing code imp is refused with 500. The check that follows
    // shows that e.txt still holds the first import's content.
    assertEquals(500, send("adminWsp?cdaction=CreateWspImport&param=imp", vZipped.toByteArray()).statusCode());
    assertEquals("<doc>e.txt</doc>", text("wspsrc?cdaction=GetSrc&param=imp&refUri=/e.txt&format=stream"));
  }

  @Test
  void workspaceCreatedWithTheNormalisedTypeOfThePacks() throws Exception {
    // Installs the pack built by PackMgrTest, which supplies the types that normalisation draws
    // on.
    assertEquals(200, send("adminpack?cdaction=InstallPack", PackMgrTest.zip(PackMgrTest.PACKDESC)).statusCode());
    // normaliseWspType=true completes the partial type (key doc, lang fr) from the installed
    // packs. InfoWsp then reports version 1.2.000, the same as the pack type doc_fr_1.2.000 listed
    // in packsListTheirWorkspaceTypes.
    assertEquals(200, send("adminWsp?cdaction=CreateWsp&param=norm&normaliseWspType=true&createParams=" + enc("(title'Norm')"), "<wspType key='doc' lang='fr'/>".getBytes(StandardCharsets.UTF_8)).statusCode());
    String vInfo = text("adminWsp?cdaction=InfoWsp&param=norm");
    assertTrue(vInfo.contains("\"key\":\"doc\"") && vInfo.contains("\"version\":\"1.2.000\""), vInfo);
  }

  @Test
  void workspaceCreatedByTheNewestReaderWithoutCreateParams() throws Exception {
    // An empty array still makes the request a PUT, with neither a type body nor createParams. The
    // JSON answer names the code, and List shows the workspace without a title.
    String vInfo = new String(send("adminWsp?cdaction=CreateWsp&param=noparams", new byte[0]).body(), StandardCharsets.UTF_8);
    assertTrue(vInfo.contains("\"wspCd\":\"noparams\""), vInfo);
    assertTrue(text("adminwsp?cdaction=List").contains("<wsp code=\"noparams\"/>"));
  }

  @Test
  void packsListTheirWorkspaceTypes() throws Exception {
    // Renaming docPack to listPack installs this pack under a name of its own. ListWspTypesDef
    // answers a JSON array holding both the fr 1.2.000 and the en 1.1.000 doc types.
    assertEquals(200, send("adminpack?cdaction=InstallPack", PackMgrTest.zip(PackMgrTest.PACKDESC.replace("docPack", "listPack"))).statusCode());
    String vTypes = text("adminpack?cdaction=ListWspTypesDef");
    assertTrue(vTypes.startsWith("[") && vTypes.contains("\"uri\":\"doc_fr_1.2.000\"") && vTypes.contains("\"uri\":\"doc_en_1.1.000\""), vTypes);
  }

  @Test
  void workspaceExportedAsZip() throws Exception {
    // Status is not checked, because the export assertions below cover it.
    send("adminwsp?cdaction=CreateWsp&param=gamma", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    byte[] vC = "<doc>gamma</doc>".getBytes(StandardCharsets.UTF_8);
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=gamma&refUri=/c/d.xml", vC).statusCode());
    // format=zip returns the workspace as a zip archive, with item paths as entry names and no
    // leading slash.
    HttpResponse<byte[]> vExport = send("export?param=gamma&format=zip", null);
    assertEquals(200, vExport.statusCode());
    try (ZipInputStream vZip = new ZipInputStream(new ByteArrayInputStream(vExport.body()))) {
      // Entries are scanned until c/d.xml, since the archive may hold others before it. If it is
      // absent, vEntry ends null and assertNotNull fails. Otherwise the stream sits at that entry,
      // so readAllBytes reads only its data.
      ZipEntry vEntry = vZip.getNextEntry();
      while (vEntry != null && !vEntry.getName().equals("c/d.xml")) vEntry = vZip.getNextEntry();
      assertNotNull(vEntry);
      assertArrayEquals(vC, vZip.readAllBytes());
    }
  }

  /** The file repository has no draft layer: Commit and Revert of items (or of the whole workspace) have nothing to do. */
  @Test
  void draftsCommittedAndReverted() throws Exception {
    // An empty body still makes this a PUT, creating drf1 without a type declaration.
    send("adminwsp?cdaction=CreateWsp&param=drf1", new byte[0]);
    byte[] vA = "draft".getBytes(StandardCharsets.UTF_8);
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=drf1&refUri=/d/a.txt", vA).statusCode());
    // refUris carries several uris separated by a tab, here an item and its folder, and the answer
    // is an empty body.
    assertEquals("", text("drf?cdaction=Commit&param=drf1&refUris=" + enc("/d/a.txt\t/d")));
    // An empty refUris reverts the whole workspace.
    assertEquals("", text("drf?cdaction=Revert&param=drf1&refUris="));
    // The content is unchanged after Commit and Revert, because neither has anything to do.
    assertArrayEquals(vA, send("wspsrc?cdaction=GetSrc&param=drf1&refUri=/d/a.txt&format=stream", null).body());
    // An unknown workspace fails with the same message as on wspsrc.
    HttpResponse<byte[]> vUnknown = send("drf?cdaction=Commit&param=none&refUris=/a.txt", null);
    assertEquals(500, vUnknown.statusCode());
    assertTrue(new String(vUnknown.body(), StandardCharsets.UTF_8).contains("Workspace 'none' unknown."));
  }

  /** Each item gets its content id scCtId (a note: its attribute ctId); a copied note shares it, and both get the ctIdDuplicated problem until the copy goes. */
  @Test
  void contentIdsOfItems() throws Exception {
    send("adminwsp?cdaction=CreateWsp&param=ctid1", new byte[0]);
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=ctid1&refUri=/a.txt", "a".getBytes(StandardCharsets.UTF_8)).statusCode());
    // The generated id is a letter followed by five letters or digits. (?s) lets .* cross the line
    // breaks of the item XML.
    assertTrue(text("viewobject?cdaction=GetItem&param=ctid1/a.txt").matches("(?s).*<attrStr ns=\"\" nm=\"scCtId\">[A-Za-z][A-Za-z0-9]{5}</attrStr>.*"));
    // A note that declares its own ctId n1, which becomes its scCtId.
    byte[] vNote = "<?xml version=\"1.0\"?><note ctId=\"n1\"><title>N</title></note>".getBytes(StandardCharsets.UTF_8);
    assertEquals(200, send("wspsrc?cdaction=PutSrc&param=ctid1&refUri=/n.note.xml", vNote).statusCode());
    // WebDAV COPY to the Destination URL duplicates the note within ctid1. 201 means the copy was
    // created, carrying the same ctId.
    HttpRequest.Builder vCopy = WebappJetty.request(sBase + "wspDav/ctid1/n.note.xml").method("COPY", HttpRequest.BodyPublishers.noBody());
    vCopy.header("Destination", sBase + "wspDav/ctid1/m.note.xml");
    assertEquals(201, WebappJetty.sClient.send(vCopy.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    // The conflicts are marked after a delay (800 ms).
    Thread.sleep(2000);
    String vItem = text("viewobject?cdaction=GetItem&param=ctid1/n.note.xml");
    // Each copy reports the other one's path under the ctIdDuplicated error.
    assertTrue(vItem.contains("<attrStr ns=\"\" nm=\"scCtId\">n1</attrStr>") && vItem.contains("<pb typ=\"Error\" cd=\"ctIdDuplicated\">/m.note.xml"), vItem);
    assertTrue(text("viewobject?cdaction=GetItem&param=ctid1/m.note.xml").contains("cd=\"ctIdDuplicated\">/n.note.xml"));
    HttpRequest.Builder vDelete = WebappJetty.request(sBase + "wspDav/ctid1/m.note.xml").DELETE();
    // DELETE of the copy answers 204 No Content. After the same wait, the original loses the
    // problem.
    assertEquals(204, WebappJetty.sClient.send(vDelete.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    Thread.sleep(2000);
    assertFalse(text("viewobject?cdaction=GetItem&param=ctid1/n.note.xml").contains("ctIdDuplicated"));
  }
}
