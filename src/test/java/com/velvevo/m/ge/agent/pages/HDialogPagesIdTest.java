package com.velvevo.m.ge.agent.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * ensureIdOnCurrentResultElt, appelée d'une xsl, lit les attributs de l'élément que le sérialiseur de Xalan tient
 * ouvert (getAttrOnCurrentElt) : un id présent est gardé, sinon un id généré est posé sur l'élément.
 */
class HDialogPagesIdTest {

  /**
   * copy-of adds any existing id to the result p before the call, so the function can find it;
   * value-of writes the id the call returns as the text of the p.
   */
  static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
      + " xmlns:dlg='xalan://com.velvevo.m.ge.agent.pages.HDialogPages' exclude-result-prefixes='dlg'>"
      + "<xsl:param name='vDialog'/>"
      + "<xsl:template match='/'><r><xsl:for-each select='//p'><p><xsl:copy-of select='@id'/>"
      + "<xsl:value-of select='dlg:ensureIdOnCurrentResultElt($vDialog)'/></p></xsl:for-each></r></xsl:template>"
      + "</xsl:stylesheet>";

  /**
   * Three p elements, of which only the second has an id.
   */
  static final String XML = "<d><p/><p id='x'/><p/></d>";

  /**
   * Each call creates a fresh HDialogPages, so both outputs below are expected to start again at
   * i0.
   */
  static Transformer transformer() throws Exception {
    Transformer vTransformer = new TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(XSL)));
    vTransformer.setParameter("vDialog", new HDialogPages());
    return vTransformer;
  }

  @Test
  void idsAreKeptOrGiven() throws Exception {
    StringWriter vOut = new StringWriter();
    transformer().transform(new StreamSource(new StringReader(XML)), new StreamResult(vOut));
    // The XML declaration written by the stream output is removed before the comparison.
    assertEquals("<r><p id=\"i0\">i0</p><p id=\"x\">x</p><p id=\"i1\">i1</p></r>", vOut.toString().replaceFirst("^<\\?xml[^>]*>", "").trim());

    // With a DOMResult there is no serialised text; the ids are read from the elements of the
    // built tree.
    DOMResult vDom = new DOMResult();
    transformer().transform(new StreamSource(new StringReader(XML)), vDom);
    NodeList vPs = ((Document) vDom.getNode()).getElementsByTagName("p");
    assertEquals("i0 x i1", ((org.w3c.dom.Element) vPs.item(0)).getAttribute("id") + " " + ((org.w3c.dom.Element) vPs.item(1)).getAttribute("id") + " "
        + ((org.w3c.dom.Element) vPs.item(2)).getAttribute("id"));
  }
}
