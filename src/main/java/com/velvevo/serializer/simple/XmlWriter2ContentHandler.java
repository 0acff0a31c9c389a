/*
 * Adapts IXmlWriter calls and SAX events onto a single ContentHandler target. Because SAX needs an
 * element's attributes at startElement time, writeStartTag only pushes the name onto fStackTags
 * and clears fAtts; writeAttribute fills fAtts, and writeEndOpenTag or writeEndEmptyTag then emits
 * the start event. CharSequence text and comments need the target to also be an
 * ISerializerHandler, and lexical events reach it only if it is a LexicalHandler. The SAX methods
 * themselves are forwarded unchanged.
 */
package com.velvevo.serializer.simple;

import com.velvevo.serializer.ISerializerHandler;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.transform.Result;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class XmlWriter2ContentHandler implements IXmlWriter {

  protected ContentHandler fContentHanlder;
  /**
   * Same object as the target when it implements ISerializerHandler, else null; the CharSequence
   * text and comment methods depend on it.
   */
  protected ISerializerHandler fSerializer;
  /**
   * Same object as the target when it implements LexicalHandler, else null, in which case lexical
   * events are dropped.
   */
  protected LexicalHandler fLexicalHanlder;

  /**
   * Attributes gathered for the pending start tag; cleared by writeStartTag, writeOpenTag,
   * writeEmptyTag and writeTag.
   */
  protected AttributesImpl fAtts = new AttributesImpl();
  /**
   * Names of tags begun by writeStartTag or writeOpenTag and not yet closed; the last entry is the
   * innermost.
   */
  protected ArrayList<String> fStackTags = new ArrayList();

  public XmlWriter2ContentHandler(ContentHandler pContentHanlder) {
    fContentHanlder = pContentHanlder;
    fSerializer = (pContentHanlder instanceof ISerializerHandler) ? (ISerializerHandler) pContentHanlder : null;
    fLexicalHanlder = (pContentHanlder instanceof LexicalHandler) ? (LexicalHandler) pContentHanlder : null;
  }

  @Override
  public void writeAttribute(String pName, String pValue) throws Exception {
    fAtts.addAttribute("", pName, pName, null, pValue);
  }

  @Override
  public void writeCloseTag(String pTagName) throws Exception {
    // The popped name is not used, because the end event carries pTagName. With an empty stack,
    // remove(-1) throws.
    fStackTags.remove(fStackTags.size() - 1);
    fContentHanlder.endElement("", pTagName, pTagName);
  }

  @Override
  public void writeComment(CharSequence pStr) throws Exception {
    if (fSerializer != null)
      fSerializer.comment(pStr);
    else
      throw new Exception("TODO");
  }

  @Override
  public void writeComment(char[] pChars, int pStart, int pLength) throws Exception {
    // Unlike the CharSequence form, this one writes nothing when the target is not an
    // ISerializerHandler.
    if (fSerializer != null) {
      fSerializer.comment(pChars, pStart, pLength);
    }
  }

  @Override
  public void writeEmptyTag(String pTagName) throws Exception {
    // Empty tags carry no attributes and do not touch the tag stack.
    fAtts.clear();
    fContentHanlder.startElement("", pTagName, pTagName, fAtts);
    fContentHanlder.endElement("", pTagName, pTagName);
  }

  @Override
  public void writeEndEmptyTag() throws Exception {
    // Pops the tag begun by writeStartTag and sends start and end events back to back, using the
    // attributes gathered since.
    String vTagName = fStackTags.remove(fStackTags.size() - 1);
    fContentHanlder.startElement("", vTagName, vTagName, fAtts);
    fContentHanlder.endElement("", vTagName, vTagName);
  }

  @Override
  public void writeEndOpenTag() throws Exception {
    // The name is read, not popped: the tag stays on the stack until writeCloseTag removes it.
    String vTagName = fStackTags.get(fStackTags.size() - 1);
    fContentHanlder.startElement("", vTagName, vTagName, fAtts);
  }

  @Override
  public void writeHeaderXml(String pEncoding) throws Exception {

  }

  @Override
  public void writeOpenTag(String pTagName) throws Exception {
    fStackTags.add(pTagName);
    fAtts.clear();
    // Starts the element at once with an empty attribute set, so this tag takes no attributes.
    fContentHanlder.startElement("", pTagName, pTagName, fAtts);
  }

  @Override
  public void writeStartTag(String pTagName) throws Exception {
    fStackTags.add(pTagName);
    fAtts.clear();
  }

  @Override
  public void writeTag(String pTagName, String pContenu) throws Exception {
    fAtts.clear();
    fContentHanlder.startElement("", pTagName, pTagName, fAtts);
    // The content goes through writeText, so it also needs an ISerializerHandler target.
    writeText(pContenu);
    fContentHanlder.endElement("", pTagName, pTagName);
  }

  @Override
  public void writeText(CharSequence pStr) throws Exception {
    if (fSerializer != null)
      fSerializer.characters(pStr);
    else
      throw new Exception("TODO");
  }

  @Override
  public void writeText(char[] pChars, int pStart, int pLength) throws Exception {
    fContentHanlder.characters(pChars, pStart, pLength);
  }

  @Override
  public void writeXmlFragment(CharSequence pStr) throws Exception {
    // The two processing instructions from javax.xml.transform.Result bracket the text, so a
    // serializer that honours them writes the fragment without escaping.
    fContentHanlder.processingInstruction(Result.PI_DISABLE_OUTPUT_ESCAPING, "");
    if (fSerializer != null) {
      fSerializer.characters(pStr);
      fContentHanlder.processingInstruction(Result.PI_ENABLE_OUTPUT_ESCAPING, "");
    } else
      throw new Exception("TODO");
  }

  @Override
  public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
    fContentHanlder.characters(pChars, pStart, pLength);
  }

  @Override
  public void endDocument() throws SAXException {
    fContentHanlder.endDocument();
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    fContentHanlder.endElement(pUri, pLocalName, pQName);
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    fContentHanlder.endPrefixMapping(pPrefix);
  }

  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    fContentHanlder.ignorableWhitespace(pCh, pStart, pLength);
  }

  @Override
  public void processingInstruction(String pTarget, String pData) throws SAXException {
    fContentHanlder.processingInstruction(pTarget, pData);
  }

  @Override
  public void setDocumentLocator(Locator pLocator) {
    fContentHanlder.setDocumentLocator(pLocator);
  }

  @Override
  public void skippedEntity(String pName) throws SAXException {
    fContentHanlder.skippedEntity(pName);
  }

  @Override
  public void startDocument() throws SAXException {
    fContentHanlder.startDocument();
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    fContentHanlder.startElement(pUri, pLocalName, pQName, pAtts);
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    fContentHanlder.startPrefixMapping(pPrefix, pUri);
  }

  @Override
  public void characters(CharSequence pStr) throws SAXException {
    if (fSerializer != null)
      fSerializer.characters(pStr);
    else
      throw new SAXException("TODO");
  }

  /**
   * The char-array comment goes to the LexicalHandler view, while the CharSequence form below uses
   * the ISerializerHandler view.
   */
  @Override
  public void comment(char[] pChars, int pStart, int pLength) throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.comment(pChars, pStart, pLength);
    }
  }

  @Override
  public void comment(CharSequence pStr) throws SAXException {
    if (fSerializer != null)
      fSerializer.comment(pStr);
    else
      throw new SAXException("TODO");
  }

  @Override
  public void endCDATA() throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.endCDATA();
    }
  }

  @Override
  public void endDTD() throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.endDTD();
    }
  }

  @Override
  public void endEntity(String pName) throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.endEntity(pName);
    }

  }

  @Override
  public void startCDATA() throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.startCDATA();
    }
  }

  @Override
  public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.startDTD(pName, pPublicId, pSystemId);
    }

  }

  @Override
  public void startEntity(String pName) throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.startEntity(pName);
    }
  }

  @Override
  public void close() throws IOException {
  }

}
