/*
 * Checks that a sendRequest batch task exports items of a workspace and PUTs them as a zip to a
 * URL on the same embedded Jetty server, then reads the uploaded archive back. Every request
 * carries one fixed Basic Authorization header, and sendRequestTask copies that header into the
 * task's sendProps so the server-side request is authorised as well. The test fills workspace sr
 * with three items and sends only /a.txt and /b.txt. A second run aimed at a service path that
 * does not exist must fail.
 */
package eu.velvevo.wsp.service.batch.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sendRequest batch task of the shipped universe (univers.xml) on an embedded Jetty: the export
 * content provider zips two items of a workspace and the task PUTs the archive to the WebDAV
 * service of the same server; a request answered 404 makes the task fail.
 */
class SendRequestTaskHttpTest {

  /**
   * The Base64 of a user:password pair, following HTTP Basic authentication, reused both by the
   * client and inside the task.
   */
  static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8));

  static WebappJetty sJetty;

  static String sBase;

  /**
   * A null body leaves the default GET. Otherwise the request is a PUT, with no Content-Type set,
   * and the status is left to the caller.
   */
  static HttpResponse<byte[]> send(String pQuery, byte[] pBody) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pQuery)).header("Authorization", AUTH);
    if (pBody != null) vReq.PUT(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return WebappJetty.sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /**
   * Returns only the body, which holds the task status. The HTTP status is ignored.
   */
  static String batch(String pTask) throws Exception {
    return new String(send("batch?cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(pTask, StandardCharsets.UTF_8), null).body(), StandardCharsets.UTF_8);
  }

  /**
   * The url is built from sBase, so the task calls this same server. The provider zips only /a.txt
   * and /b.txt of sr in wspTree mode, without workspace metadata.
   */
  static String sendRequestTask(String pUrl) {
    return "<sendRequest varStatus='st'><sendProps><s k='url'>" + sBase + pUrl + "</s><s k='method'>PUT</s><o k='headers'><s k='Authorization'>" + AUTH
        + "</s></o></sendProps><contentProvider loader='eu.velvevo.wsp.service.batch.tasks.ctprv.WspExportCidContentProviderLoader' wsp='sr'"
        + " srcUris='/a.txt,/b.txt' scope='node' mode='wspTree' format='zip' includeWspMeta='false'/></sendRequest>";
  }

  @BeforeAll
  static void startJetty(@TempDir Path pData) throws Exception {
    // Made inside the data folder before the server starts with it.
    Files.createDirectories(pData.resolve("Fichiers"));
    sJetty = WebappJetty.start(WebappJetty.admin(pData));
    sBase = sJetty.fBase;
  }

  @AfterAll
  static void stopJetty() throws Exception {
    sJetty.stop();
  }

  @Test
  void exportedItemsAreSentToAnotherService() throws Exception {
    send("adminwsp?cdaction=CreateWsp&param=sr", "<wspType uri='doc_1' key='doc'/>".getBytes(StandardCharsets.UTF_8));
    for (String vName : new String[] { "a", "b", "c" }) {
      assertEquals(200, send("wspsrc?cdaction=PutSrc&param=sr&refUri=/" + vName + ".txt", vName.getBytes(StandardCharsets.UTF_8)).statusCode());
    }
    String vStatus = batch(sendRequestTask("fichiersDav/out.zip"));
    // 201 or 204 are both accepted as the upload's response status, that is, created or
    // overwritten.
    assertTrue(vStatus.contains("status=\"Finished\"") && vStatus.matches("(?s).*respStatus=\"20[14]\".*"), vStatus);

    TreeSet<String> vEntries = new TreeSet<String>();
    // Reads the uploaded archive back with a GET on the same path. Directory entries are skipped.
    try (ZipInputStream vZip = new ZipInputStream(new ByteArrayInputStream(send("fichiersDav/out.zip", null).body()))) {
      for (ZipEntry vEntry; (vEntry = vZip.getNextEntry()) != null;) {
        if (!vEntry.isDirectory()) vEntries.add(vEntry.getName() + "=" + new String(vZip.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    // The TreeSet sorts the entries, so the regex, which ends with b.txt=b], shows that no c.txt
    // entry follows a and b.
    assertTrue(vEntries.toString().matches(".*a\\.txt=a, .*b\\.txt=b\\]"), vEntries.toString());

    // A request to a service path the server does not have makes the task fail with "Send request
    // in error".
    vStatus = batch(sendRequestTask("nosuchservice/out.zip"));
    assertTrue(vStatus.contains("status=\"Failed\"") && vStatus.contains("Send request in error"), vStatus);
  }
}
