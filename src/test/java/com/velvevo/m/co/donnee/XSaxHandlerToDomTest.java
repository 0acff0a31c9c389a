/*
 * Hands an XML reader to XSaxHandlerToDom when the parse reaches the donnee element, then inspects
 * the document it builds.
 */
package com.velvevo.m.co.donnee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The content of an element read into a source tree: text split by the parser stays one text
 * node, a CDATA section keeps its own text, comments are kept.
 */
class XSaxHandlerToDomTest {

  @Test
  void elementContentIntoSourceTree() throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    XSaxHandlerToDom vToDom = new XSaxHandlerToDom();
    vReader.setContentHandler(new DefaultHandler() {
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        // From this start tag on, XSaxHandlerToDom reads the content. donnee itself is not in the
        // document, whose first child is p.
        if (pLocalName.equals("donnee")) vToDom.hSetXmlReader(vReader);
      }
    });
    vReader.parse(new InputSource(new StringReader("<donnee><p a='1'>a&amp;b&lt;c<![CDATA[<x/>]]>d</p><!--n--></donnee>")));

    Node vP = vToDom.hGetDocument().getFirstChild();
    assertEquals("p", vP.getNodeName());
    Node vText = vP.getFirstChild();
    assertEquals(Node.TEXT_NODE, vText.getNodeType());
    // The &amp; and &lt; references are decoded, and the pieces around them are merged into one
    // text node, a&b<c.
    assertEquals("a&b<c", vText.getNodeValue());
    assertEquals(Node.CDATA_SECTION_NODE, vText.getNextSibling().getNodeType());
    assertEquals("<x/>", vText.getNextSibling().getNodeValue());
    assertEquals("d", vText.getNextSibling().getNextSibling().getNodeValue());
    // The comment after p is a sibling of p in the document, at the same level.
    assertEquals(Node.COMMENT_NODE, vP.getNextSibling().getNodeType());
    assertEquals("n", vP.getNextSibling().getNodeValue());
  }
}
