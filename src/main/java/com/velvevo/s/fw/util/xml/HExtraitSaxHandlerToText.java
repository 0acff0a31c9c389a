/*
 * Captures one element subtree of a SAX parse as markup text while the reader's own handlers are
 * set aside. hSetXmlReader saves the reader's content and lexical handlers as the parent and
 * installs this object. Start, text and end events are then appended to the StringBuilder given
 * through hSetStringBuilder, which must be set before they arrive. A depth counter finds the end
 * tag that closes the subtree, and there endElement puts the parent handlers back and forwards
 * that event to the parent. Comments, processing instructions, CDATA markers and ignorable
 * whitespace are not written.
 */
package com.velvevo.s.fw.util.xml;

import eu.velvevo.fw.log.LogMgr;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Handler injecté entre deux handler qui permet d'extraire en texte un sous arbre (DOM)... c.a.d. le contenu xml de ce sous arbre.
 * 
 */
public class HExtraitSaxHandlerToText implements ContentHandler, LexicalHandler {

  /**
   * Handler the reader had at install time; it gets the reader back, and the closing endElement,
   * when the subtree ends.
   */
  protected ContentHandler fParent = null;
  protected LexicalHandler fLexParent = null;
  protected XMLReader fXMLReader = null;
  protected StringBuilder fStringBuilder = null;
  /**
   * Open elements seen since the last reset; drops to -1 when the root is excluded and the
   * enclosing element ends.
   */
  protected int fDepthTag = 0;
  /**
   * Builder length right after the last start tag's '>'; if it is still equal at endElement, the
   * element had no content.
   */
  protected int fOffsetLastElementInDonnee = 0;
  protected List fPrefixMappingList = null;
  /**
   * True when the extracted element's own start tag reaches this handler. False when the handler
   * starts inside an element that is already open; that element's end tag is then not written and
   * ends the extract.
   */
  protected boolean fRootIncluded = true;

  /*
   * (non-Javadoc)
   * 
   * @see org.xml.sax.ContentHandler#characters(char[], int, int)
   */
  public final void characters(char[] pChar, int pStart, int pLength) throws SAXException {
    // Text is appended as is, without escaping; text inside CDATA goes in the same way, since the
    // CDATA callbacks do nothing.
    fStringBuilder.append(pChar, pStart, pLength);
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
   */
  public void comment(char[] ch, int start, int length) throws SAXException {
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#endCDATA()
   */
  public void endCDATA() throws SAXException {
  }

  /**
   * @see org.xml.sax.ContentHandler#endDocument()
   */
  public void endDocument() throws SAXException {
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#endDTD()
   */
  public void endDTD() throws SAXException {
  }

  /**
   * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
    try {
      if (fDepthTag > 0) {
        // Example: right after '<a x="1">' the offset equals the length, so the last '>' becomes
        // '/' and '>' is appended, giving '<a x="1"/>'. Any child or text moves the length past
        // the offset, and then a full end tag is written.
        if (fOffsetLastElementInDonnee == fStringBuilder.length()) {
          if (fStringBuilder.length() > 0) {
            fStringBuilder.setCharAt(fStringBuilder.length() - 1, '/');
            fStringBuilder.append('>');
          }
        } else {
          fStringBuilder.append("</");
          fStringBuilder.append(pQName);
          fStringBuilder.append('>');
        }
      }
      fDepthTag--;
      // With the root included, the extract ends when depth returns to 0 on the root's own end.
      // With it excluded, the extract ends at -1, e.g. child start 1, child end 0, enclosing
      // element's end -1.
      if (fDepthTag <= (fRootIncluded ? 0 : -1)) {
        if (fParent != null) {
          // Handlers are restored before forwarding so that later events, and any handler the
          // parent installs while handling this one, follow the reader normally.
          fXMLReader.setContentHandler(fParent);
          try {
            fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", fLexParent);
          } catch (Exception nsE) {}
          fParent.endElement(pNamespaceURI, pLocalName, pQName);
        }
        // Runs even without a parent; the builder is left intact for the caller to read the
        // extract.
        xReset();
      }
    } catch (Exception e) {
      // Any failure, including one from the parent's endElement, comes back as a new SAXException
      // naming the element, passed through LogMgr with the cause's message.
      throw (SAXException)LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + pLocalName), LogMgr.getMessage(e));
    }
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
   */
  public void endEntity(String name) throws SAXException {
  }

  /**
   * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
   */
  public void endPrefixMapping(String prefix) throws SAXException {
  }

  /**
   * @return le champ stringBuilder
   */
  public final StringBuilder hGetStringBuilder() {
    return this.fStringBuilder;
  }

  /**
   * @return le champ xMLReader
   */
  public final XMLReader hGetXMLReader() {
    return this.fXMLReader;
  }

  /**
   * @param pStringBuilder
   *          le stringBuilder à définir
   */
  public void hSetStringBuilder(StringBuilder pStringBuilder) {
    this.fStringBuilder = pStringBuilder;
  }

  /**
   * @param pXmlReader
   *          le xmlReader à définir
   */
  public final void hSetXmlReader(XMLReader pXmlReader, boolean pRootIncluded) {
    fXMLReader = pXmlReader;
    fParent = pXmlReader.getContentHandler();
    fXMLReader.setContentHandler(this);
    try {
      // A reader that rejects the lexical-handler property throws here; that is ignored, and only
      // content events are redirected.
      fLexParent = (LexicalHandler)pXmlReader.getProperty("http://xml.org/sax/properties/lexical-handler");
      pXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
    } catch (Exception nsE) {}
    xReset();
    fRootIncluded = pRootIncluded;
  }

  protected void xReset() {
    fDepthTag = 0;
    if (fPrefixMappingList != null)
      fPrefixMappingList.clear();
  }

  /**
   * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // Only traced through LogMgr; never added to the extract.
    LogMgr.publishTrace("IgnoreWhiteSpace" + new String(ch, start, length));
  }

  /**
   * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
   */
  public void processingInstruction(String target, String data) throws SAXException {
  }

  /**
   * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
   */
  public void setDocumentLocator(Locator locator) {
  }

  /**
   * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
   */
  public void skippedEntity(String name) throws SAXException {
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#startCDATA()
   */
  public void startCDATA() throws SAXException {
  }

  /**
   * @see org.xml.sax.ContentHandler#startDocument()
   */
  public void startDocument() throws SAXException {
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String, java.lang.String)
   */
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    try {
      fDepthTag++;
      fStringBuilder.append('<');
      fStringBuilder.append(pQName);
      // Mappings announced before this element are written as xmlns or xmlns:prefix attributes on its tag.
      if (fPrefixMappingList != null && fPrefixMappingList.size() > 0) {
        String[] vPrefix = null;
        for (int i = 0; i < fPrefixMappingList.size(); i++) {
          vPrefix = (String[])fPrefixMappingList.get(i);
          fStringBuilder.append(vPrefix[0].length() == 0 ? " xmlns" : " xmlns:");
          fStringBuilder.append(vPrefix[0]);
          fStringBuilder.append("=\"");
          fStringBuilder.append(vPrefix[1]);
          fStringBuilder.append('"');
        }
        fPrefixMappingList.clear();
      }
      for (int i = 0; i < pAttributes.getLength(); i++) {
        fStringBuilder.append(' ');
        fStringBuilder.append(pAttributes.getQName(i));
        fStringBuilder.append("=\"");
        HEncodingXml.hWriteAttributValue(fStringBuilder, pAttributes.getValue(i));
        fStringBuilder.append('"');
      }
      fStringBuilder.append('>');
      // Taken after the '>' so endElement can tell an empty element from one with content.
      fOffsetLastElementInDonnee = fStringBuilder.length();
    } catch (Exception e) {
      throw (SAXException)LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément " + pLocalName), LogMgr.getMessage(e));
    }
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
   */
  public void startEntity(String name) throws SAXException {
  }

  /**
   * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
   */
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (fPrefixMappingList == null)
      fPrefixMappingList = new ArrayList();
    fPrefixMappingList.add(new String[] { prefix, uri });
  }
}
