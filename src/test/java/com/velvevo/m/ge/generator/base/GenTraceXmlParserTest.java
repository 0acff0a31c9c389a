/*
 * Builds a generation trace in memory with XmlWriterAppendable (a start mark, two "l" lines and an
 * end mark), then parses it with a pooled SAX reader driven by GenTraceXmlParser and checks the
 * messages it collected. Each line's type is taken from its "t" attribute, not from the message's
 * own type: the first message is created as Info and comes back as Warning. The second line checks
 * that a message's parent chain, written inside the line, is rebuilt with the parent's own type.
 */
package com.velvevo.m.ge.generator.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.ILogMsg.LogType;
import eu.velvevo.fw.log.LogMsg;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A generation trace, written the way the generator writes it (lines "l" holding the log message and its parents),
 * reads back as one message per line, of the line's type, with its parents.
 */
class GenTraceXmlParserTest {

  @Test
  void readsTraceLinesBackAsMessages() throws Exception {
    // The whole document is built in this buffer, so the parser reads exactly what the writer
    // produced.
    StringBuilder vBuf = new StringBuilder();
    XmlWriterAppendable vWriter = new XmlWriterAppendable(vBuf);
    vWriter.writeHeaderXml("UTF-8");
    vWriter.writeOpenTag("trace");
    vWriter.writeStartTag("start");
    vWriter.writeAttribute("t", "01/03/26 10:00:00");
    vWriter.writeEndEmptyTag();
    // The '&' and the format argument check the round trip: the text read back is the format with
    // 'a.png' substituted and the ampersand intact.
    LogMsg vWarn = new LogMsg("Image '%s' absente & ignorée", LogType.Info, "a.png");
    LogMsg vCause = new LogMsg("Fichier introuvable", LogType.Error);
    LogMsg vError = new LogMsg("Echec de la page", LogType.Error);
    // Only the second message has a parent, so the first must come back with none.
    vError.setParentMsg(vCause);
    // Each row pairs the type written in "t" with a message whose own type differs (Info, Error),
    // which proves the reader keeps the line's type.
    for (Object[] vLine : new Object[][] { { LogType.Warning, vWarn }, { LogType.FatalError, vError } }) {
      vWriter.writeStartTag("l");
      vWriter.writeAttribute("t", ((LogType) vLine[0]).name());
      vWriter.writeAttribute("d", "01/03/26 10:00:01");
      vWriter.writeEndOpenTag();
      ((ILogMsg) vLine[1]).writeAsXmlFormat(vWriter, true);
      vWriter.writeCloseTag("l");
    }
    vWriter.writeStartTag("end");
    vWriter.writeAttribute("t", "01/03/26 10:00:02");
    vWriter.writeEndEmptyTag();
    vWriter.writeCloseTag("trace");

    GenTraceXmlParser vParser = new GenTraceXmlParser();
    // The reader is borrowed from a shared pool, so it is handed back in finally even when parse
    // throws.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vParser.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(vBuf.toString())));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    List<ILogMsg> vMsgs = vParser.getMessages();
    // The start and end marks add no message: two "l" lines give exactly two messages.
    assertEquals(2, vMsgs.size());
    assertEquals(LogType.Warning, vMsgs.get(0).getMsgType());
    assertEquals("Image 'a.png' absente & ignorée", vMsgs.get(0).toString());
    assertNull(vMsgs.get(0).getParentMsg());
    assertEquals(LogType.FatalError, vMsgs.get(1).getMsgType());
    assertEquals("Echec de la page", vMsgs.get(1).toString());
    // The parent keeps its own type, Error, not the FatalError of its line.
    assertEquals(LogType.Error, vMsgs.get(1).getParentMsg().getMsgType());
    assertEquals("Fichier introuvable", vMsgs.get(1).getParentMsg().toString());
  }
}
