/*
 * XML field whose value is a DOM subtree under the field element. Setting a value parses the
 * string with a pooled SAX reader, and DOMBuilder turns it into child nodes. Reading it back
 * serializes the first child. During SAX replay fLastNodeParsed acts as a cursor: the first start
 * tag marks the field itself, later ones append elements under the cursor and descend, and end
 * tags climb back.
 */
package com.velvevo.m.co.production;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.StringReader;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xml.utils.DOMBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WChampXml extends WChamp {
  /**
   * Shared serialization settings with no indentation and no XML declaration, so the value comes
   * out as a bare fragment.
   */
  protected static OutputFormat sOutPut = new OutputFormat();
  static {
    sOutPut.setIndenting(false);
    sOutPut.setOmitXMLDeclaration(true);
  }
  

  public WChampXml(IWAgent pAgent, String pCode) {
    super(pAgent, pCode);
    setAttribute(TAG_CHAMP_ATT_FORMAT, "Xml");
  }
  
  @Override
  public String hGetFormat() {
    return "Xml";
  }
  /**
   * Sérialise le premier fils s'il s'agit d'un élément, sinon retourne sa valeur.
   */
  @Override
  public String hGetStringValue() {
    Node lValue = getFirstChild();
    if (lValue == null) return null;
    // Only the first child is serialized; when that child is text or CDATA its raw value is
    // returned instead.
    if (lValue.getNodeType() == Node.ELEMENT_NODE) {
      StringWriter lWriter = HPoolBuffer.get().hGetStringWriter();
      XMLSerializer lSerializer = new XMLSerializer(lWriter, sOutPut);
      try {
        lSerializer.serialize((Element)lValue);
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
      // The string is copied out before the writer is handed back to the pool.
      String lRetour = lWriter.getBuffer().substring(0);
      HPoolBuffer.get().hFreeStringWriter(lWriter);
      return lRetour;
    }
    else return lValue.getNodeValue();
  }

  @Override
  public void hSetStringValue(String pValue) throws Exception {
    if (sTrace.hIsActive()) sTrace.hPublishDebug("SetChamp Xml : '"
        + hGetCode() + "' :\n" + pValue + "");
    Node lChild = getFirstChild();
    // All previous content is removed first, so a null value leaves the field empty and the getter
    // then returns null.
    while (lChild!=null) {
      removeChild(lChild);
      lChild = getFirstChild();
    }
    if (pValue!=null) {
      final XMLReader lReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      try {
        // DOMBuilder appends parsed nodes under this element; registering it as lexical handler as
        // well lets it receive lexical events such as CDATA sections and comments.
        DOMBuilder lBuilder = new DOMBuilder(getOwnerDocument(), this);
        lReader.setContentHandler(lBuilder);
        lReader.setProperty("http://xml.org/sax/properties/lexical-handler", lBuilder);
        lReader.parse(new InputSource(new StringReader(pValue)));
      } catch (Exception e) {
        // A parse error is logged and thrown: the caller knows the value was not set.
        HLogMgr.hPublishException(e, "Echec au parsing Xml du champ '" + hGetCode() + "'.");
        throw e;
      } finally {
        // The reader goes back to the pool whether parsing succeeded or failed.
        HPoolXmlReader.hGet().hFreeXmlReader(lReader);
      }
    }
  }
  
  //==================================================================================
  // Gestion Saxhandler
  protected Node fLastNodeParsed = null;
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    Node lLast = fLastNodeParsed.getLastChild();
    // Consecutive character chunks are merged into one text node instead of creating several
    // sibling text nodes.
    if (lLast != null && lLast.getNodeType() == Node.TEXT_NODE) {
      StringBuffer lStrBuff = new StringBuffer(lLast.getNodeValue().length() + length);
      lStrBuff.append(lLast.getNodeValue());
      lStrBuff.append(ch, start, length);
      lLast.setNodeValue(lStrBuff.toString());
    } else {
      Node lChild = getOwnerDocument().createTextNode(new String(ch, start, length));
      fLastNodeParsed.appendChild(lChild);
    }
  }
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    fLastNodeParsed = fLastNodeParsed.getParentNode();
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // The first start tag is the field's own element, which already exists, so the cursor is set
    // to this field instead of creating a child.
    if (fLastNodeParsed == null) fLastNodeParsed = this;
    else {
      
      Element lChild = getOwnerDocument().createElement(qName);
      int lNb = atts.getLength();
      for(int i=0; i<lNb; i++) {
        lChild.setAttribute(atts.getQName(i), atts.getValue(i));
      }
      fLastNodeParsed.appendChild(lChild);
      fLastNodeParsed = lChild;
    }
  }
}
