/*
 * Turns SAX events passed in by a caller into XML markup appended to a StringBuffer. This covers
 * start tags with attributes and with any namespace declarations buffered since the previous tag,
 * as well as text, CDATA sections and end tags. It does not attach itself to a reader, so the
 * caller must route both content and lexical events to it. A buffer must be given, by constructor
 * or hSetStringBuffer, before the first event. Comments, processing instructions, ignorable
 * whitespace, DTD and entity events are dropped.
 */
package com.velvevo.s.fw.util.xml;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class HSaxHandlerToXml implements ContentHandler, LexicalHandler {

  // filtre permettant de transformer une série de signaux SAX en XML (contenu d'un élément)
  protected StringBuffer fStringBuffer = null;
  //activation des CDATA en filtre de donnée
  protected boolean fInCdata = false;
  //offset de la séquence en cours
  protected int fOffsetLastElementInDonnee = 0;
  //gestion des préfixes
  protected List fPrefixMappingList = null;

  /*----------------------------------------------------------------*/
  public HSaxHandlerToXml() {
    super();
  }

  // StringBuffer out 
  public HSaxHandlerToXml(StringBuffer aStringBufferOut) {
    super();
    fStringBuffer = aStringBufferOut;
  }

  public final StringBuffer hGetStringBuffer() {
    return fStringBuffer;
  }

  public void hSetStringBuffer(StringBuffer aStringBufferOut) {
    fStringBuffer = aStringBufferOut;
  }


  /*----------------------------------------------------------------*/
  public void endDocument() throws SAXException {
  }

  public void endPrefixMapping(String arg0) throws SAXException {

  }

  public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws SAXException {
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
    // Inside a CDATA section text is copied raw; outside it goes through
    // HEncodingXml.hWriteTextValue.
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
          // An empty prefix is the default namespace: {"", "u"} becomes xmlns="u", while {"p",
          // "u"} becomes xmlns:p="u".
          if (lPrefixMapping[0].length() > 0) fStringBuffer.append(" xmlns:").append(lPrefixMapping[0]);
          else fStringBuffer.append(" xmlns");
          fStringBuffer.append("=\"").append(lPrefixMapping[1]).append('"');
        }
        // Declarations belong only to the next start tag, so the list is emptied once they are
        // written.
        fPrefixMappingList.clear();
      }
      for (int i = 0; i < atts.getLength(); i++) {
        // Attributes are written with their qualified names, and each value goes through
        // HEncodingXml.hWriteAttributValue inside double quotes.
        fStringBuffer.append(' ').append(atts.getQName(i)).append("=\"");
        HEncodingXml.hWriteAttributValue(fStringBuffer, atts.getValue(i));
        fStringBuffer.append('"');
      }
      fStringBuffer.append('>');
      fOffsetLastElementInDonnee = fStringBuffer.length();
    } catch (Exception e) {
      // Any failure, such as a missing buffer, is rethrown as a SAXException naming the element,
      // with the cause's message attached through HLogMgr.
      throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément " + localName), HLogMgr.hGetMessage(e));
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    try {
      // Equal lengths mean the element got no content, so '>' is rewritten: "<a>" becomes "<a/>".
      // End tags don't move the offset, so in <a><b></b></a> only b is self-closed and a gets
      // "</a>".
      if (fOffsetLastElementInDonnee == fStringBuffer.length()){
        // Covers an empty buffer with no start tag written, where setCharAt would throw.
        if (fStringBuffer.length()>0){
          fStringBuffer.setCharAt(fStringBuffer.length() - 1, '/');
          fStringBuffer.append('>');
        }
      } else fStringBuffer.append("</").append(qName).append('>');
    } catch (Exception e) {
      throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + localName), HLogMgr.hGetMessage(e));
    }
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (fPrefixMappingList == null){
      fPrefixMappingList = new ArrayList(); 
    }
    fPrefixMappingList.add(new String[] {prefix, uri});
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
