/*
 * Builds two WebDAV resources by hand, adds them to a PROPFIND result and checks the exact XML
 * that xWriteResponses writes for them, in the order they were added.
 */
package com.velvevo.m.co.dialog.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.s.fw.util.xml.HXmlWriterIO;

import java.io.StringWriter;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A PROPFIND result writes one response per resource, escaped: a folder as a collection, a file with its name (from its path),
 * length, type and modification date (RFC 1123, GMT).
 */
class WResultatPropfindTest {

  @Test
  void responsesOfAFolderAndAFile() throws Exception {
    WResultatPropfind vResult = new WResultatPropfind();
    HWebdavResource vFolder = new HWebdavResource();
    vFolder.hSetUrlRoot("/dav");
    vFolder.hSetUriInRoot("/docs/");
    vFolder.hSetDisplayName("docs");
    vFolder.hSetResourceType(IHWebdavResource.TYPE_RESOURCE_COLLECTION);
    HWebdavResource vFile = new HWebdavResource();
    vFile.hSetUrlRoot("/dav");
    // The href joins the url root and the uri in root, /dav + /docs/a&b.txt, and the & comes out
    // as &amp; in both href and displayname.
    vFile.hSetUriInRoot("/docs/a&b.txt");
    vFile.hSetResourceType(IHWebdavResource.TYPE_RESOURCE_NORMAL);
    vFile.hSetContentLength(5);
    vFile.hSetContentType("text/plain");
    // Date 0 is the epoch, written as Thu, 01 Jan 1970 00:00:00 GMT. The folder gets no length,
    // type or date, and its response lists none of them.
    vFile.hSetModifDate(new Date(0L));
    vResult.hAddResource(vFolder);
    vResult.hAddResource(vFile);
    assertEquals(2, vResult.hGetSize());

    StringWriter vOut = new StringWriter();
    HXmlWriterIO vWriter = new HXmlWriterIO(vOut);
    vResult.xWriteResponses(vWriter);
    vWriter.hClose();
    // Only the response elements are written, with no multistatus element around them.
    assertEquals("<response><href>/dav/docs/</href><propstat><prop><displayname>docs</displayname>"
        + "<resourcetype><collection/></resourcetype></prop><status>HTTP/1.1 200 OK</status></propstat></response>"
        + "<response><href>/dav/docs/a&amp;b.txt</href><propstat><prop><displayname>a&amp;b.txt</displayname><resourcetype/><getcontentlength>5</getcontentlength>"
        + "<getcontenttype>text/plain</getcontenttype><getlastmodified>Thu, 01 Jan 1970 00:00:00 GMT</getlastmodified></prop>"
        + "<status>HTTP/1.1 200 OK</status></propstat></response>", vOut.toString());
  }
}
