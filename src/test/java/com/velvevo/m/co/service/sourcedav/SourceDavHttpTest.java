/*
 * Drives the WebDAV service fichiersDav over HTTP against one Jetty started for the class. Each
 * result is checked both in the HTTP answers and in the space's folder on disk. That folder
 * belongs to the space Fichiers of the loaded universe main, so each test removes what it writes:
 * the first deletes d, the second its m+n.txt.
 */
package com.velvevo.m.co.service.sourcedav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.test.WebappJetty;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The WebDAV service of the shipped web application on the folder of the space Fichiers
 * (fichiersDav): a folder made, files written, read, copied and deleted, the folder listed by
 * PROPFIND, an unknown file answering 404.
 */
class SourceDavHttpTest {

  static WebappJetty sJetty;

  /**
   * Base URL of the started server. dav appends fichiersDav and the resource path to it.
   */
  static String sBase;

  static HttpResponse<byte[]> send(String pQuery, byte[] pBody) throws Exception {
    return sJetty.send(pQuery, pBody, HttpResponse.BodyHandlers.ofByteArray());
  }

  static String text(HttpResponse<byte[]> pResp) {
    return new String(pResp.body(), StandardCharsets.UTF_8);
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

  static HttpResponse<byte[]> dav(String pMethod, String pPath, String pBody, String... pHeaders) throws Exception {
    HttpRequest.Builder vReq = WebappJetty.request(sBase + "fichiersDav" + pPath)
        .method(pMethod, pBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(pBody));
    // pHeaders are name, value pairs. An odd count makes pHeaders[i + 1] go out of bounds.
    for (int i = 0; i < pHeaders.length; i += 2) vReq.header(pHeaders[i], pHeaders[i + 1]);
    return WebappJetty.sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  @Test
  void folderOfTheSpaceOverWebdav() throws Exception {
    assertEquals(201, dav("MKCOL", "/d", null).statusCode());
    // BodyPublishers.ofString sends UTF-8, and the GET below must give the two é characters back
    // unchanged.
    assertEquals(201, dav("PUT", "/d/a.txt", "Bonjour \u00e9t\u00e9").statusCode());
    assertEquals(201, dav("PUT", "/d/b.txt", "bb").statusCode());
    assertEquals("Bonjour \u00e9t\u00e9", text(dav("GET", "/d/a.txt", null)));
    // The Destination names host localhost:8080, not the test server's port. The copy is still
    // checked on disk, in d/c.txt.
    assertEquals(201, dav("COPY", "/d/b.txt", null, "Destination", "http://localhost:8080/s/main/u/fichiersDav/d/c.txt").statusCode());
    assertEquals(204, dav("DELETE", "/d/a.txt", null).statusCode());
    // Dans le dossier de l'espace (celui de l'univers chargé, qu'une autre classe de test a pu charger avant).
    Path vSpace = Path.of(SrcFeatureAlternateUrl.getFilePath(HUniversMgr.hGetUnivers("main").hGetEspace("Fichiers")));
    assertEquals("bb", Files.readString(vSpace.resolve("d/c.txt")));

    HttpResponse<byte[]> vList = dav("PROPFIND", "/d", null, "Depth", "1");
    assertEquals(207, vList.statusCode());
    String vXml = text(vList);
    // Depth 1 lists d and its children: c.txt with length 2 for bb, and b.txt. a.txt is absent
    // because it was deleted above.
    assertTrue(vXml.contains("<href>http://localhost:8080/s/main/u/fichiersDav/d</href>") && vXml.contains("<collection/>")
        && vXml.contains("<href>http://localhost:8080/s/main/u/fichiersDav/d/c.txt</href><propstat><prop><displayname>c.txt</displayname><resourcetype/><getcontentlength>2</getcontentlength>")
        && vXml.contains("/d/b.txt<") && !vXml.contains("a.txt"), vXml);
    assertEquals(404, dav("PROPFIND", "/d/none.txt", null, "Depth", "0").statusCode());
    assertEquals(404, dav("GET", "/d/none.txt", null).statusCode());
    // d still holds b.txt and c.txt, and the DELETE removes it along with that content.
    assertEquals(204, dav("DELETE", "/d", null).statusCode());
    assertTrue(Files.notExists(vSpace.resolve("d")));
  }

  @Test
  void moveKeepsThePlusOfTheDestination() throws Exception {
    assertEquals(201, dav("PUT", "/m.txt", "mm").statusCode());
    // The + in the destination name stays a +, not a space, as the file m+n.txt read below shows.
    assertEquals(201, dav("MOVE", "/m.txt", null, "Destination", "http://localhost:8080/s/main/u/fichiersDav/m+n.txt").statusCode());
    Path vSpace = Path.of(SrcFeatureAlternateUrl.getFilePath(HUniversMgr.hGetUnivers("main").hGetEspace("Fichiers")));
    assertEquals("mm", Files.readString(vSpace.resolve("m+n.txt")));
    // Removed directly on disk because the space belongs to the universe main, which can stay
    // loaded after this class.
    Files.delete(vSpace.resolve("m+n.txt"));
  }
}
