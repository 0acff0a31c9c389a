/*
 * Serializes the SAX events it receives as XML markup into a StringBuilder for the whole parse,
 * since it tracks no depth and never changes the reader's handlers. Start tags carry pending
 * namespace declarations and escaped attribute values. Text is escaped through HEncodingXml except
 * inside CDATA sections, whose markers are written. An element with nothing written inside closes
 * as a self-closing tag. The builder comes from the constructor or hSetStringBuilder and must be
 * set before the first event. Comments, processing instructions, ignorable whitespace and document
 * and DTD events add nothing.
 */
package com.velvevo.s.fw.util.xml;

import eu.velvevo.fw.log.LogMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Receives CDATA boundaries only if registered as the reader's lexical-handler property; otherwise
 * CDATA text is escaped like any other text.
 */
public class HSaxHandlerToXml implements ContentHandler, LexicalHandler {

  /**
   * Output owned by the caller; nothing here clears it, so several parses into one builder
   * accumulate.
   */
  protected StringBuilder fStringBuilder = null;
  protected boolean fInCdata = false;

  protected int fOffsetLastElementInDonnee = 0;
  protected List fPrefixMappingList = null;

  /**
   * Leaves the builder null; hSetStringBuilder must be called before any event arrives.
   */
  public HSaxHandlerToXml() {
  }

  public HSaxHandlerToXml(StringBuilder pStringBuilder) {
    fStringBuilder = pStringBuilder;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.xml.sax.ContentHandler#characters(char[], int, int)
   */
  public final void characters(char[] pChar, int pStart, int pLength) throws SAXException {
    // Inside CDATA the text is copied raw, enclosed by the written markers; outside, it is
    // escaped.
    if (fInCdata)
      fStringBuilder.append(pChar, pStart, pLength);
    else
      try {
        HEncodingXml.hWriteTextValue(fStringBuilder, pChar, pStart, pLength);
      } catch (IOException e) {
      }
  } // StringBuilder ne lance pas d'exception... mais la signature IOException peut faire que l'compilateur lance l'erreur...

  /**
   * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
   */
  public void comment(char[] ch, int start, int length) throws SAXException {
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#endCDATA()
   */
  public void endCDATA() throws SAXException {
    fStringBuilder.append("]]>");
    fInCdata = false;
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
      // Example: right after '<a>' the offset equals the length, so '>' becomes '/' and '>' is
      // appended, giving '<a/>'. Once text or a child follows, '</a>' is written instead.
      if (fOffsetLastElementInDonnee == fStringBuilder.length()) {
        // The length test skips only the case of an empty builder, such as an end event arriving
        // before any start tag while the offset is still 0.
        if (fStringBuilder.length() > 0) {
          fStringBuilder.setCharAt(fStringBuilder.length() - 1, '/');
          fStringBuilder.append('>');
        }
      } else {
        fStringBuilder.append("</");
        fStringBuilder.append(pQName);
        fStringBuilder.append('>');
      }
    } catch (Exception e) {
      // Any failure is rethrown as a new SAXException naming the element, passed through LogMgr
      // with the cause's message.
      throw (SAXException) LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + pLocalName), LogMgr.getMessage(e));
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
   * @param pStringBuilder
   *          le stringBuilder à définir
   */
  public void hSetStringBuilder(StringBuilder pStringBuilder) {
    this.fStringBuilder = pStringBuilder;
  }

  /**
   * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    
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
    // The marker moves the length past the offset, so an element holding only a CDATA section gets
    // a full end tag.
    fStringBuilder.append("<![CDATA[");
    fInCdata = true;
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
      // Every element is written, the root included, as there is no nesting count to skip any.
      fStringBuilder.append('<');
      fStringBuilder.append(pQName);
      if (fPrefixMappingList != null && fPrefixMappingList.size() > 0) {
        String[] vPrefix = null;
        for (int i = 0; i < fPrefixMappingList.size(); i++) {
          vPrefix = (String[])fPrefixMappingList.get(i);
          // Every mapping is written as an "xmlns" declaration (without colon for the default
          // namespace) before the attributes of this element.
          fStringBuilder.append(vPrefix[0].length() == 0 ? " xmlns" : " xmlns:");
          fStringBuilder.append(vPrefix[0]);
          fStringBuilder.append("=\"");
          fStringBuilder.append(vPrefix[1]);
          fStringBuilder.append('"');
        }
        // Cleared once written, so each mapping appears only on the next start tag after its
        // startPrefixMapping.
        fPrefixMappingList.clear();
      }
      for (int i = 0; i < pAttributes.getLength(); i++) {
        fStringBuilder.append(' ');
        fStringBuilder.append(pAttributes.getQName(i));
        fStringBuilder.append("=\"");
        // Only values are escaped by HEncodingXml; qualified names are written as received.
        HEncodingXml.hWriteAttributValue(fStringBuilder, pAttributes.getValue(i));
        fStringBuilder.append('"');
      }
      fStringBuilder.append('>');
      // Taken after the '>' so endElement can tell an element with nothing written inside.
      fOffsetLastElementInDonnee = fStringBuilder.length();
    } catch (Exception e) {
      throw (SAXException) LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément " + pLocalName), LogMgr.getMessage(e));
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
    // Index 0 holds the prefix (empty for the default namespace) and index 1 the URI;
    // endPrefixMapping never removes an entry.
    fPrefixMappingList.add(new String[] { prefix, uri });
  }
}
