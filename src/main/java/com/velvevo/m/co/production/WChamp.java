/*
 * Base of every field: a field is a DOM element named by its code, created in its agent's
 * document, and it acts as its own SAX handler so that replaying its XML rebuilds its content.
 * Subclasses supply the value accessors and the startElement, endElement and characters callbacks,
 * while the other SAX events are ignored here. The owning agent is found by walking up the DOM, so
 * it is only known once the field sits below an agent element.
 */
package com.velvevo.m.co.production;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.ElementImpl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public abstract class WChamp extends ElementImpl implements IWChamp, ContentHandler {
  public static HTrace sTrace = HTraceMgr.hRegister(WChamp.class.getName(), "Trace l'enregistrement de tous les champs des composants gérant des productions."); ;
  public static final String TAG_CHAMP_ATT_FORMAT = "format";

  public WChamp(IWAgent pAgent, String pCode) {
    // The agent must be a DOM element; its owner document becomes the field's document and the
    // code becomes the element name.
    super((DocumentImpl)((Element)pAgent).getOwnerDocument(), pCode, true);
  }
  
  @Override
  public String hGetCode() {
    return getNodeName();
  }

  @Override
  public IWAgent hGetAgent() {
    Node lNode = getParentNode();
    // Returns null when no ancestor is an IWAgent, for example for a field not yet appended
    // anywhere.
    while ((lNode != null) && !(lNode instanceof IWAgent))
      lNode = lNode.getParentNode();
    return (IWAgent) lNode;
  }

  @Override
  public void hRemoveRessources() {
  }

  public String toString() {
    return "<champ code=\"" + hGetCode() + "\" classs=\"" + getClass().getName() + "\"><![CDATA["
      + hGetStringValue() + "]]></champ>";
  }
  
  @Override
  public ContentHandler wGetSaxHandler() {
    return this;
  }
  
  //==================================================================================
  //Gestion ContentHandler
  @Override
  public void endDocument() throws SAXException {
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
  }

  @Override
  public void setDocumentLocator(Locator locator) {
  }
  
  @Override
  public void skippedEntity(String name) throws SAXException {
  }

  @Override
  public void startDocument() throws SAXException {
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }
}
