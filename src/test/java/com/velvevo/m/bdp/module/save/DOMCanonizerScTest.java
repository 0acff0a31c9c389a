package com.velvevo.m.bdp.module.save;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.xsldom.xalan.stree.DocumentXmlIdStatic;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;

import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer.ECanonizerMode;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The canonical form of a saved XML item, read as the save stream handler reads it (source tree):
 * namespaces declared once on the root, unused ones dropped unless asked to keep them.
 */
class DOMCanonizerScTest {

  /**
   * Prefix b is declared on an inner element, and u is declared but used by nothing.
   */
  static final String XML = "<a:doc xmlns:a='urn:a'><b:x xmlns:b='urn:b' xmlns:u='urn:unused'><a:y b:at='1'/>t</b:x></a:doc>";

  /**
   * Parses into the source tree read by the save stream handler, not into a standard DOM.
   */
  static Document stree(String pXml) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    // Namespace awareness gives elements and attributes their URIs, which the canonizer regroups.
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    DocumentXmlIdStatic.DocumentXmlIdStaticSync vDoc = new DocumentXmlIdStatic.DocumentXmlIdStaticSync();
    vReader.setContentHandler(new StreeDOMBuilder(vDoc));
    vReader.parse(new InputSource(new StringReader(pXml)));
    return vDoc;
  }

  static String write(DOMCanonizerSc pCanonizer, Document pDoc) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    pCanonizer.serializeDoc(pDoc, true, vOut);
    String vXml = vOut.toString(StandardCharsets.UTF_8);
    // Keeps what follows the XML declaration, stripped of blanks.
    return vXml.substring(vXml.indexOf("?>") + 2).strip();
  }

  @Test
  void namespacesAreDeclaredOnTheRoot() throws Exception {
    // On the source tree in nsOnly mode, b moves up to the root beside a and u is dropped.
    assertEquals("<a:doc xmlns:a=\"urn:a\" xmlns:b=\"urn:b\"><b:x><a:y b:at=\"1\"/>t</b:x></a:doc>", write(new DOMCanonizerSc(ECanonizerMode.nsOnly), stree(XML)));
    DOMCanonizerSc vKeep = new DOMCanonizerSc(ECanonizerMode.normal);
    vKeep.setRemoveUnusedNs(false);
    // A modifiable DOM that holds its declarations (as the XSL sources are read) keeps the unused one.
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    Document vDom = vFactory.newDocumentBuilder().parse(new InputSource(new StringReader(XML)));
    // Here u is kept, declared on the root after a and b.
    assertEquals("<a:doc xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" xmlns:u=\"urn:unused\"><b:x><a:y b:at=\"1\"/>t</b:x></a:doc>", write(vKeep, vDom));
  }
}
