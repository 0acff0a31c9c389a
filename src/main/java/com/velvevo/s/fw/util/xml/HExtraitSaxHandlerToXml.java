/*
 * Captures one element subtree of a SAX parse as XML markup while the reader's own handlers are
 * set aside. hSetXmlReader saves the reader's content and lexical handlers as the parent and
 * installs this object. Start, text and end events are then appended to the StringBuilder set
 * through hSetStringBuilder. Text is escaped by HEncodingXml except inside CDATA sections, whose
 * markers are written too. A depth counter finds the end tag that closes the subtree, and there
 * endElement restores the parent handlers and forwards that event. A namespace mapping is not
 * written again when the element already lists the matching xmlns attribute.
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
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Handler injecté entre deux handler qui permet d'extraire en texte un sous arbre (DOM)... c.a.d. le contenu xml de ce sous arbre.
 * 
 */
public class HExtraitSaxHandlerToXml implements ContentHandler, LexicalHandler {

  protected ContentHandler fParent = null;
  protected LexicalHandler fLexParent = null;
  protected XMLReader fXMLReader = null;
  protected StringBuilder fStringBuilder = null;
  protected int fDepthTag = 0;
  /**
   * True between startCDATA and endCDATA; decides whether characters are escaped or copied raw.
   */
  protected boolean fInCdata = false;
  /**
   * Builder length after the last start tag's '>'; if it is equal at endElement, nothing was
   * written inside the element.
   */
  protected int fOffsetLastElementInDonnee = 0;
  protected List<String[]> fPrefixMappingList = null;
  /**
   * True when the extracted element's own start tag reaches this handler. False when the handler
   * starts inside an element that is already open; that element's end then closes the extract
   * without being written.
   */
  protected boolean fRootIncluded = true;

  @Override
  public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
    // Raw copy inside CDATA, since the markers written by startCDATA already enclose the text.
    if (fInCdata)
      fStringBuilder.append(pChar, pStart, pLength);
    else
      try {
        HEncodingXml.hWriteTextValue(fStringBuilder, pChar, pStart, pLength);
      } catch (IOException e) {} // StringBuilder ne lance pas d'exception... mais la signature IOException peut faire que l'compilateur lance l'erreur...
  }

  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
  }

  @Override
  public void endCDATA() throws SAXException {
    fStringBuilder.append("]]>");
    fInCdata = false;
  }

  @Override
  public void endDocument() throws SAXException {
  }

  @Override
  public void endDTD() throws SAXException {
  }

  @Override
  public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
    try {
      if (fDepthTag > 0) {
        // An element holding only an empty CDATA section still gets a full end tag, because
        // '<![CDATA[]]>' moved the length past the offset. With nothing at all inside, '<b>'
        // becomes '<b/>'.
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
      // With the root included, the extract ends at depth 0 on the root's own end; with it
      // excluded, at -1 on the end of the element that was open at install time.
      if (fDepthTag <= (fRootIncluded ? 0 : -1)) {
        if (fParent != null) {
          // Restored before forwarding, so that events after this one go to the parent through the
          // reader.
          fXMLReader.setContentHandler(fParent);
          try {
            fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", fLexParent);
          } catch (Exception nsE) {
          }
          fParent.endElement(pNamespaceURI, pLocalName, pQName);
        }
        // Leaves the builder and fInCdata as they are; the caller reads the extract from the
        // builder.
        xReset();
      }
    } catch (Exception e) {
      throw (SAXException) LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + pLocalName), LogMgr.getMessage(e));
    }
  }

  @Override
  public void endEntity(String name) throws SAXException {
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
  }

  public StringBuilder hGetStringBuilder() {
    return fStringBuilder;
  }

  public XMLReader hGetXMLReader() {
    return fXMLReader;
  }

  public void hSetStringBuilder(StringBuilder pBuffer) {
    fStringBuilder = pBuffer;
  }

  public final void hSetXmlReader(XMLReader pReader, boolean pRootInclude) {
    fXMLReader = pReader;
    fParent = pReader.getContentHandler();
    fXMLReader.setContentHandler(this);
    try {
      fLexParent = (LexicalHandler) pReader.getProperty("http://xml.org/sax/properties/lexical-handler");
      // If the reader rejects the lexical-handler property, the error is ignored; CDATA boundaries
      // then never arrive here and no markers are written.
      pReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
    } catch (Exception nsE) {
    }
    xReset();
    fRootIncluded = pRootInclude;
  }

  protected void xReset() {
    fDepthTag = 0;
    if (fPrefixMappingList != null)
      fPrefixMappingList.clear();
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // Traced only; whitespace reported as ignorable is missing from the extract.
    LogMgr.publishTrace("IgnoreWhiteSpace" + new String(ch, start, length));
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
  public void startCDATA() throws SAXException {
    fStringBuilder.append("<![CDATA[");
    fInCdata = true;
  }

  @Override
  public void startDocument() throws SAXException {
  }

  @Override
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    try {
      fDepthTag++;
      fStringBuilder.append('<');
      fStringBuilder.append(pQName);
      if (fPrefixMappingList != null && fPrefixMappingList.size() > 0) {
        String[] vPrefix = null;
        for (int i = 0; i < fPrefixMappingList.size(); i++) {
          vPrefix = fPrefixMappingList.get(i);
          String vAttName;
          // Prefix 'p' gives 'xmlns:p' and the empty prefix gives 'xmlns'; that qualified name is
          // looked up among the element's attributes below.
          if (vPrefix[0].length() > 0)
            vAttName = "xmlns:".concat(vPrefix[0]);
          else
            vAttName = "xmlns";
          // Il arrive que ces xmlns soient présent à l'état de déclaration d'attribut
          if (pAttributes.getIndex(vAttName) < 0) {
            fStringBuilder.append(" ");
            fStringBuilder.append(vAttName);
            fStringBuilder.append("=\"");
            fStringBuilder.append(vPrefix[1]);
            fStringBuilder.append('"');
          }
        }
        // Cleared after the tag, skipped mappings included, so none carries over to a later
        // element.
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
      fOffsetLastElementInDonnee = fStringBuilder.length();
    } catch (Exception e) {
      throw (SAXException) LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément " + pLocalName), LogMgr.getMessage(e));
    }
  }

  @Override
  public void startEntity(String name) throws SAXException {
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (fPrefixMappingList == null)
      fPrefixMappingList = new ArrayList<String[]>();
    fPrefixMappingList.add(new String[] { prefix, uri });
  }
}
