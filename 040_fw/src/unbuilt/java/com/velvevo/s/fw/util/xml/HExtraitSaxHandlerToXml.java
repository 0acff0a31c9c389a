/*
 * Writes the SAX events of an XML fragment as markup into a StringBuffer. While it does so, it
 * takes the place of an XMLReader's handlers. hSetXmlReader saves the reader's current content and
 * lexical handlers and installs this object. After that, tags, attributes, buffered namespace
 * declarations, text and CDATA sections are appended, and fDepthTag counts the elements opened
 * since then. The first endElement at depth zero closes the enclosing element. At that point the
 * saved handlers are put back and the event is passed to the saved content handler. A buffer must
 * be set before the first event, because fStringBuffer starts null.
 */
package com.velvevo.s.fw.util.xml;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

public class HExtraitSaxHandlerToXml implements ContentHandler, LexicalHandler {

  // Filtre d'extrait XML permettant de constituer sous forme de chaine de caractere le contenu d'une balise XML
  protected ContentHandler fParent = null;
  /**
   * Lexical handler taken from the reader before this object replaced it; it stays null if the
   * reader rejected the property.
   */
  protected LexicalHandler fLexParent = null;
  protected XMLReader fXMLReader = null;
  protected StringBuffer fStringBuffer = null;
  /**
   * Elements opened and not yet closed since installation; zero is the level of the enclosing
   * element.
   */
  protected int fDepthTag = 0;
  protected boolean fInCdata = false;
  /**
   * Buffer length just after the '>' of the last start tag, which lets endElement spot an element
   * with no content.
   */
  protected int fOffsetLastElementInDonnee = 0;
  /**
   * Namespace declarations received since the previous start tag, each held as {prefix, uri}; the
   * list is created on first use.
   */
  protected List fPrefixMappingList = null;

  /*----------------------------------------------------------------*/
  public final StringBuffer hGetStringBuffer() {
    return fStringBuffer;
  }

  public void hSetStringBuffer(StringBuffer aStringBufferOut) {
    fStringBuffer = aStringBufferOut;
  }

  public final XMLReader hGetXMLReader() {
    return fXMLReader;
  }

  public final void hSetXmlReader(XMLReader aXmlReader) {
    fXMLReader = aXmlReader;
    // The previous handler is read before it is replaced, because afterwards the reader would
    // return this object and control could not be handed back.
    fParent = aXmlReader.getContentHandler();
    fXMLReader.setContentHandler(this);
    // If the reader does not support the lexical-handler property, the exception is swallowed and
    // this object then receives no CDATA events.
    try {
      fLexParent = (LexicalHandler) aXmlReader.getProperty("http://xml.org/sax/properties/lexical-handler");
      aXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
    } catch (Exception e) {
    }
  }

  /*----------------------------------------------------------------*/
  public void endDocument() throws SAXException {
  }

  public void endPrefixMapping(String arg0) throws SAXException {

  }

  public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws SAXException {
    HLogMgr.hPublishTrace("IgnoreWhiteSpace" + new String(arg0, arg1, arg2));
  }

  public void processingInstruction(String arg0, String arg1) throws SAXException {
  }

  public void setDocumentLocator(Locator arg0) {
  }

  public void skippedEntity(String arg0) throws SAXException {
  }

  public void startDocument() throws SAXException {
  }

  public final void characters(char[] ch, int start, int length) throws SAXException {
    if (fInCdata) fStringBuffer.append(ch, start, length);
    else HEncodingXml.hWriteTextValue(fStringBuffer, ch, start, length);
  }

  public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    try {
      fStringBuffer.append('<').append(qName);
      if (fPrefixMappingList != null && fPrefixMappingList.size() > 0) {
        String[] lPrefixMapping = null;
        for (int i = 0; i < fPrefixMappingList.size(); i++) {
          lPrefixMapping = (String[]) fPrefixMappingList.get(i);
          // An empty prefix is the default namespace: {"", "u"} gives xmlns="u".
          if (lPrefixMapping[0].length() > 0) fStringBuffer.append(" xmlns:").append(lPrefixMapping[0]);
          else fStringBuffer.append(" xmlns");
          fStringBuffer.append("=\"").append(lPrefixMapping[1]).append('"');
        }
        fPrefixMappingList.clear();
      }
      for (int i = 0; i < atts.getLength(); i++) {
        fStringBuffer.append(' ').append(atts.getQName(i)).append("=\"");
        HEncodingXml.hWriteAttributValue(fStringBuffer, atts.getValue(i));
        fStringBuffer.append('"');
      }
      fStringBuffer.append('>');
      fOffsetLastElementInDonnee = fStringBuffer.length();
      fDepthTag++;
    } catch (Exception e) {
      throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément " + localName), HLogMgr.hGetMessage(e));
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    try {
      // Depth zero means this end tag belongs to the element whose start the previous handler
      // received, so it is not written to the buffer.
      if (fDepthTag == 0) {
        // On se désenregistre du XMLReader
        if (fParent != null) {
          fXMLReader.setContentHandler(fParent);
          try {
            fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", fLexParent);
          } catch (Exception e) {
          }
          fParent.endElement(namespaceURI, localName, qName);
        }
      } else {
        // Nothing was appended after the start tag, so its '>' becomes "/>": in <a><b></b></a>,
        // "<a><b>" becomes "<a><b/>". End tags don't move the offset, so a then gets "</a>".
        if (fOffsetLastElementInDonnee == fStringBuffer.length()) {
          if (fStringBuffer.length()>0){
            fStringBuffer.setCharAt(fStringBuffer.length() - 1, '/');
            fStringBuffer.append('>');
          }
        } else fStringBuffer.append("</").append(qName).append('>');
        fDepthTag--;
      }
    } catch (Exception e) {
      throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + localName), HLogMgr.hGetMessage(e));
    }
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (fPrefixMappingList == null) {
      fPrefixMappingList = new ArrayList();
    }
    fPrefixMappingList.add(new String[] { prefix, uri });
  }

  public void startDTD(String arg0, String arg1, String arg2) throws SAXException {
  }

  public void endDTD() throws SAXException {
  }

  public void startEntity(String arg0) throws SAXException {
  }

  public void endEntity(String arg0) throws SAXException {
  }

  public void startCDATA() throws SAXException {
    fStringBuffer.append("<![CDATA[");
    fInCdata = true;
  }

  public void endCDATA() throws SAXException {
    fStringBuffer.append("]]>");
    fInCdata = false;
  }

  public void comment(char[] arg0, int arg1, int arg2) throws SAXException {
  }

}
