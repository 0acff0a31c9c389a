/*
 * Writes an item with hWriteItem, reads it back with xLoad, and checks that the URI, the status,
 * the attribute count and both attribute values survive the round trip.
 */
package com.velvevo.m.bdp.item.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * An item written as the Oracle repository stores it (hWriteItem) and loaded back from that XML
 * (xLoad).
 */
class HItemTest {

  @Test
  void loadsBackWhatItWrites() throws Exception {
    HItem vItem = new HItem(null, "/sp/doc.xml");
    vItem.fStatus = 1;
    vItem.hAddAttr("String", "sp", "title").hSetStringValue("Un titre");
    // The value holds an escaped ampersand and a namespaced child, and the final assertion
    // requires this exact string back.
    String vXml = "<p xmlns:sc=\"http://example.org/sc\">a &amp; b<sc:b at=\"1\"/></p>";
    vItem.hAddAttr("Xml", "sp", "body").hSetStringValue(vXml);
    StringWriter vWriter = new StringWriter();
    vItem.hWriteItem(vWriter);

    // The URI is passed as null here, so the asserted URI must be restored by xLoad.
    HItem vLoaded = new HItem(null, null);
    vLoaded.xLoad(new StringReader(vWriter.toString()));
    assertEquals("/sp/doc.xml", vLoaded.getUri());
    assertEquals(1, vLoaded.hGetStatus());
    assertEquals(2, vLoaded.hCountAttrs());
    assertEquals("Un titre", vLoaded.hGetAttr("sp", "title").hGetStringValue());
    assertEquals(vXml, vLoaded.hGetAttr("sp", "body").hGetStringValue());
  }
}
