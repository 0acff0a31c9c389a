/*
 * Runs a sendRequest batch task through the batch service of an embedded Jetty, then reads back
 * over WebDAV the archive that the task PUT, and checks its entries. Steps: a Fichiers folder is
 * made in the data folder, the Jetty is started, a pack is installed through adminpack, and the
 * task is submitted with ExecuteSynchronous so the answer comes once the task is done. The archive
 * is then fetched and unzipped into a map sorted by entry name. The Jetty is stopped in a finally
 * block, so a failed assertion does not leave it running.
 */
package eu.velvevo.wsp.service.batch.tasks.ctprv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.test.WebappJetty;
import eu.velvevo.wsp.pack.impl.PackMgrTest;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sendRequest batch task of the shipped universe (univers.xml) on an embedded Jetty, whose body
 * is made by the scar maker content provider: the archive PUT to the WebDAV service holds the
 * workspace origin, the workspace meta with the type the installed packs give (the latest from the
 * version asked, with the option asked) and the added file.
 */
class ScarMakerContentProviderHttpTest {

  @Test
  void scarSentToAnotherService(@TempDir Path pData) throws Exception {
    Files.createDirectories(pData.resolve("Fichiers"));
    // Called for its effect on pData only; its return value is not used here.
    WebappJetty.admin(pData);
    WebappJetty vJetty = WebappJetty.start(pData);
    try {
      String vBase = vJetty.fBase;
      // A Basic authorization header, Base64 of the user and password pair, reused for every
      // request of the test and also embedded in the task so that the task's own PUT is
      // authorized.
      String vAuth = "Basic " + Base64.getEncoder().encodeToString("admin:velvevo".getBytes(StandardCharsets.UTF_8));
      HttpClient vClient = HttpClient.newHttpClient();
      // The pack must be installed (200) before the task runs: the type written into the meta
      // comes from the installed packs.
      assertEquals(200, vClient.send(HttpRequest.newBuilder(URI.create(vBase + "adminpack?cdaction=InstallPack")).header("Authorization", vAuth)
          .PUT(HttpRequest.BodyPublishers.ofByteArray(PackMgrTest.zip(PackMgrTest.PACKDESC))).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
      // The &amp; entity is decoded by the XML parser, so the added file holds a plain "&"; the é
      // and è-like characters are plain Unicode, sent URL-encoded as UTF-8.
      String vTask = "<sendRequest varStatus='st'><sendProps><s k='url'>" + vBase + "fichiersDav/out.scar</s><s k='method'>PUT</s><o k='headers'>"
          + "<s k='Authorization'>" + vAuth + "</s></o></sendProps>"
          + "<contentProvider loader='eu.velvevo.wsp.service.batch.tasks.ctprv.ScarMakerContentProviderLoader' rootSrcUri='/co/main.xml'>"
          + "<wspType key='doc' lang='fr' version='1.0'/><wspOption key='review' version='1.0'/>"
          + "<addStringFile srcUri='/notes/n.txt'>caf\u00e9 &amp; th\u00e9</addStringFile></contentProvider></sendRequest>";
      // The whole task travels URL-encoded in the query; the returned status text is passed as the
      // failure message so a failing task shows its state.
      String vStatus = vClient.send(HttpRequest.newBuilder(URI.create(vBase + "batch?cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(vTask, StandardCharsets.UTF_8)))
          .header("Authorization", vAuth).build(), HttpResponse.BodyHandlers.ofString()).body();
      assertTrue(vStatus.contains("status=\"Finished\""), vStatus);

      byte[] vScar = vClient.send(HttpRequest.newBuilder(URI.create(vBase + "fichiersDav/out.scar")).header("Authorization", vAuth).build(),
          HttpResponse.BodyHandlers.ofByteArray()).body();
      // A TreeMap makes the key order fixed: ".wspmeta" sorts before ".wsporigin" ('m' < 'o'), and
      // both before "notes/n.txt" because '.' sorts before 'n'.
      TreeMap<String, String> vEntries = new TreeMap<String, String>();
      try (ZipInputStream vZip = new ZipInputStream(new ByteArrayInputStream(vScar))) {
        for (ZipEntry vEntry; (vEntry = vZip.getNextEntry()) != null;) {
          // A leading slash is stripped, so "/notes/n.txt" and "notes/n.txt" give the same key;
          // folder entries are skipped, and readAllBytes reads only the current entry.
          if (!vEntry.isDirectory()) vEntries.put(vEntry.getName().replaceFirst("^/", ""), new String(vZip.readAllBytes(), StandardCharsets.UTF_8));
        }
      }
      assertEquals("[.wspmeta, .wsporigin, notes/n.txt]", vEntries.keySet().toString());
      assertEquals("caf\u00e9 & th\u00e9", vEntries.get("notes/n.txt"));
      assertTrue(vEntries.get(".wsporigin").matches("<wspOrigin>\\s*<root srcUri=\"/co/main.xml\"\\s*/>\\s*</wspOrigin>"), vEntries.get(".wsporigin"));
      String vMeta = vEntries.get(".wspmeta");
      // (?s) lets .* cross line breaks; the version must begin with 1.2 although 1.0 was asked,
      // for example 1.0 asked and 1.2.x written, the latest one the packs offer.
      assertTrue(vMeta.matches("(?s)<wspType [^>]*key=\"doc\"[^>]*version=\"1\\.2[^\"]*\".*<wspOption [^>]*key=\"review\".*"), vMeta);
    } finally {
      vJetty.stop();
    }
  }
}
