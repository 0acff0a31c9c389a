/*
 * Writes a small document through HXmlWriterIO into a UTF-8 byte buffer and checks the escaped
 * output. It then parses the bytes back with the JDK DOM parser to show the original values come
 * through unchanged. Calls follow the writer's order: header, start tag, attributes, end of open
 * tag, content, then close tag.
 */
package com.velvevo.s.fw.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class HXmlWriterIOTest {

  @Test
  void escapesTextAndAttributesAndParsesBack() throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    IHXmlWriter vWriter = new HXmlWriterIO(new OutputStreamWriter(vOut, StandardCharsets.UTF_8));
    vWriter.hWriteHeaderXml("UTF-8");
    vWriter.hWriteStartTag("root");
    vWriter.hWriteAttribut("att", "a<b>&\"c\" 'd' é");
    // A null value is expected to write no attribute at all, as the hasAttribute check confirms.
    vWriter.hWriteAttribut("absent", null);
    vWriter.hWriteEndOpenTag();
    vWriter.hWriteTag("t", "x < y && z > 0");
    vWriter.hWriteStartTag("e");
    // Closes 'e' as the empty element '<e/>' right after its start tag.
    vWriter.hWriteEndEmptyTag();
    vWriter.hWriteText("1 & 2".toCharArray(), 0, 5);
    // The fragment is written as given, unescaped, so it parses back as a real element.
    vWriter.hWriteXmlFragment("<frag k=\"v\"/>");
    vWriter.hWriteCloseTag("root");
    // OutputStreamWriter buffers, so the bytes are complete only after closing.
    vWriter.hClose();

    String vXml = vOut.toString(StandardCharsets.UTF_8);
    // All of &, <, >, " and ' are escaped in the attribute, while é is written as is in UTF-8.
    assertTrue(vXml.contains("att=\"a&lt;b&gt;&amp;&quot;c&quot; &apos;d&apos; é\""), vXml);
    // In text, > is escaped too, and each & of '&&' is escaped on its own.
    assertTrue(vXml.contains("<t>x &lt; y &amp;&amp; z &gt; 0</t>"), vXml);
    assertTrue(vXml.contains("<e/>1 &amp; 2<frag k=\"v\"/>"), vXml);

    Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(vOut.toByteArray()));
    Element vRoot = vDoc.getDocumentElement();
    assertEquals("a<b>&\"c\" 'd' é", vRoot.getAttribute("att"));
    assertEquals(false, vRoot.hasAttribute("absent"));
    assertEquals("x < y && z > 0", vRoot.getElementsByTagName("t").item(0).getTextContent());
    assertEquals("v", ((Element) vRoot.getElementsByTagName("frag").item(0)).getAttribute("k"));
  }
}
