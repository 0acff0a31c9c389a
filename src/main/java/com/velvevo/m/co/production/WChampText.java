/*
 * Text field whose value is kept in a single CDATA child; setting a value strips carriage returns,
 * and SAX replay appends character chunks to that same child.
 */
package com.velvevo.m.co.production;

import com.velvevo.m.co.agent.IWAgent;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Champ de stockage de données texte (les retours chariots '\r' sont supprimés).
 *
 */
public class WChampText extends WChamp {
  
  public WChampText(IWAgent pAgent, String pCode) {
    super(pAgent, pCode);
    setAttribute(TAG_CHAMP_ATT_FORMAT, "Text");
  }

  @Override
  public String hGetFormat() {
    return "Text";
  }

  @Override
  public String hGetStringValue() {
    Node lValue = getFirstChild();
    if (lValue == null) return null;
    return lValue.getNodeValue();
  }

  @Override
  public void hSetStringValue(String pValue) throws Exception {
    //extraire les retours chariots win
    String lContent = pValue;
    // A null value is stored as empty content, so after a set the getter returns an empty string
    // rather than null.
    if (lContent == null) lContent = "";
    // Example: "a\r\nb" becomes "a\nb"; the copy is only built when a '\r' is present.
    if (lContent.indexOf('\r') >= 0) {
      StringBuffer lStrBuff = new StringBuffer(lContent.length());
      for (int i = 0; i < lContent.length(); i++) {
        if (pValue.charAt(i) == '\r')
          continue;
        lStrBuff.append(pValue.charAt(i));
      }
      lContent = lStrBuff.toString();
    }
    if (sTrace.hIsActive()) sTrace.hPublishDebug("SetChamp " + hGetCode() + " = '"
        + lContent + "'");
    Node lValue = getFirstChild();
    // The first value creates the CDATA section, and later values overwrite it in place.
    if (lValue == null) {
      appendChild(getOwnerDocument().createCDATASection(lContent));
    }
    else lValue.setNodeValue(lContent);
  }
  
  //==================================================================================
  // Gestion Saxhandler
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    String lContent = new String(ch, start, length);
    Node lValue = getFirstChild();
    if (lValue == null) {
      appendChild(getOwnerDocument().createCDATASection(lContent));
    } else {
      // A parser may split text over several characters calls, so later chunks are concatenated to
      // the existing value.
      lValue.setNodeValue(lValue.getNodeValue().concat(lContent));
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
  }
}
