package com.velvevo.s.fw.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.velvevo.m.bdp.module.save.HStreamHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The pool of Piccolo readers: a reader back in the pool leaves the input of its last parse to its caller.
 */
class HPoolXmlReaderTest {

  /** As a save does: the content, parsed once for its identification, is replayed for its writing while another parse takes the reader. */
  @Test
  void theNextParseLeavesTheInputOfTheLastOneToItsCaller() throws Exception {
    String vTask = "<stk:task xmlns:stk='velvevo.eu:task:1.0'><stk:update by='admin' date='1'/></stk:task>";
    HStreamHandler vContent = new HStreamHandler(new ByteArrayInputStream(vTask.getBytes(StandardCharsets.UTF_8)));
    assertNotNull(vContent.getDtm("/t.xml"));
    InputStream vToWrite = vContent.hGetLastInputStream();
    XMLReader vNext = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vNext.parse(new InputSource(new StringReader("<doc/>")));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vNext);
    }
    assertEquals(vTask, new String(vToWrite.readAllBytes(), StandardCharsets.UTF_8));
  }
}
