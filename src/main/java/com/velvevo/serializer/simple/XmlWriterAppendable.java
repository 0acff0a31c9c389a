/*
 * Writes XML text straight into an Appendable and accepts both IXmlWriter calls and SAX events,
 * which may be mixed. Direct calls append markup at once. The SAX side keeps fSaxTagsOpened so
 * that a start tag's '>' is written only when content arrives, and an element with no content ends
 * as '/>'. Every text path escapes through xWriteText, while comments and XML fragments are
 * appended as given. Calls that write content or a new tag first close a pending SAX start tag,
 * via xSaxCheckEndOpenTag for events and xXmlWriterCheckEndOpenTag for direct calls.
 */
package com.velvevo.serializer.simple;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Permet une écriture simple (sans vérification des balise et sans choix de l'encodage) d'un XMl dans un Appendable
 */
public class XmlWriterAppendable implements IXmlWriter {

  protected Appendable fBuf = null;
  /**
   * One entry per open SAX element: FALSE while '<name attrs' is written without its '>', TRUE
   * once content has closed it. Created lazily by the first SAX content or element event; null
   * means no SAX element was ever opened.
   */
  protected List<Boolean> fSaxTagsOpened = null;

  public XmlWriterAppendable(Appendable pBuf) {
    fBuf = pBuf;
  }

  public Appendable getAppendable() {
    return fBuf;
  }

  @Override
  public void writeHeaderXml(String pEncoding) throws Exception {
    // A null encoding defaults the declaration to utf-8.
    if (pEncoding == null) {
      fBuf.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
    } else {
      fBuf.append("<?xml version=\"1.0\" encoding=\"");
      fBuf.append(pEncoding);
      fBuf.append("\" ?>\n");
    }
  }

  @Override
  public void writeAttribute(String pName, String pValue) throws Exception {
    // Null names or values write no attribute at all.
    if (pName == null || pValue == null)
      return;
    fBuf.append(' ');
    fBuf.append(pName);
    fBuf.append("=\"");
    // Escaped like text; '"' becomes &quot;, keeping the delimiter intact.
    xWriteText(pValue);
    fBuf.append('\"');
  }

  @Override
  public void writeStartTag(String pTagName) throws Exception {
    // Closes a pending SAX start tag first, so the new tag nests inside it.
    xXmlWriterCheckEndOpenTag();
    xWriteStartTag(pTagName);
  }

  protected void xWriteStartTag(String pTagName) throws Exception {
    fBuf.append('<');
    fBuf.append(pTagName);
  }

  @Override
  public void writeEndOpenTag() throws Exception {
    // Appends '>' unconditionally; the SAX path also calls it to finish a pending start tag.
    fBuf.append('>');
  }

  @Override
  public void writeEndEmptyTag() throws Exception {
    fBuf.append("/>");
  }

  @Override
  public void writeTag(String pTagName, String pContenu) throws Exception {
    xXmlWriterCheckEndOpenTag();
    xWriteTag(pTagName, pContenu);
  }

  /**
   * A null content still writes both tags: writeTag("a", null) gives <a></a>.
   */
  protected void xWriteTag(String pTagName, String pContenu) throws Exception {
    fBuf.append('<');
    fBuf.append(pTagName);
    fBuf.append('>');
    if (pContenu != null) {
      xWriteText(pContenu);
    }
    fBuf.append("</");
    fBuf.append(pTagName);
    fBuf.append('>');
  }

  @Override
  public void writeEmptyTag(String pTagName) throws Exception {
    xXmlWriterCheckEndOpenTag();
    fBuf.append('<');
    fBuf.append(pTagName);
    fBuf.append("/>");
  }

  @Override
  public void writeCloseTag(String pTagName) throws Exception {
    // Writes the name as given, since no tag stack is kept for direct calls.
    fBuf.append("</");
    fBuf.append(pTagName);
    fBuf.append('>');
  }

  @Override
  public void writeOpenTag(String pTagName) throws Exception {
    xXmlWriterCheckEndOpenTag();
    fBuf.append('<');
    fBuf.append(pTagName);
    fBuf.append('>');
  }

  @Override
  public void writeText(CharSequence pStr) throws Exception {
    xXmlWriterCheckEndOpenTag();
    xWriteText(pStr);
  }

  protected void xWriteText(CharSequence pStr) throws Exception {
    if (pStr == null)
      return;
    for (int i = 0; i < pStr.length(); i++) {
      char vCh = pStr.charAt(i);
      // Only <, >, & and " are escaped: a<b&"c" gives a&lt;b&amp;&quot;c&quot;.
      switch (vCh) {
      case '<':
        fBuf.append("&lt;");
        break;
      case '>':
        fBuf.append("&gt;");
        break;
      case '&':
        fBuf.append("&amp;");
        break;
      case '\"':
        fBuf.append("&quot;");
        break;
      default:
        fBuf.append(vCh);
      }
    }
  }

  @Override
  public void writeText(char[] pChars, int pStart, int pLength) throws Exception {
    xXmlWriterCheckEndOpenTag();
    xWriteText(pChars, pStart, pLength);
  }

  protected void xWriteText(char[] pChars, int pStart, int pLength) throws Exception {
    // Same escaping as the CharSequence form. The range is clamped to the array, so start 2 and
    // length 10 on a 5-char array write indices 2 to 4, and an empty or out-of-range request
    // writes nothing.
    if (pChars == null || pLength <= 0 || pStart >= pChars.length)
      return;
    int vEnd = Math.min(pChars.length, pStart + pLength);
    for (int i = pStart; i < vEnd; i++) {
      char vCh = pChars[i];
      switch (vCh) {
      case '<':
        fBuf.append("&lt;");
        break;
      case '>':
        fBuf.append("&gt;");
        break;
      case '&':
        fBuf.append("&amp;");
        break;
      case '\"':
        fBuf.append("&quot;");
        break;
      default:
        fBuf.append(vCh);
      }
    }
  }

  @Override
  public void writeComment(char[] pChars, int pStart, int pLength) throws Exception {
    xXmlWriterCheckEndOpenTag();
    xWriteComment(pChars, pStart, pLength);
  }

  protected void xWriteComment(char[] pChars, int pStart, int pLength) throws Exception {
    fBuf.append("<!--");
    // The comment body is copied without escaping, with the same range clamping as xWriteText.
    if (pChars != null && pLength > 0 && pStart < pChars.length) {
      int vEnd = Math.min(pChars.length, pStart + pLength);
      for (int i = pStart; i < vEnd; i++) {
        char vCh = pChars[i];
        fBuf.append(vCh);
      }
    }
    fBuf.append("-->");
  }

  @Override
  public void writeComment(CharSequence pStr) throws Exception {
    xXmlWriterCheckEndOpenTag(); 
    xWriteComment(pStr);
  }
  protected void xWriteComment(CharSequence pStr) throws Exception {
    fBuf.append("<!--");
    fBuf.append(pStr);
    fBuf.append("-->");
  }

  @Override
  public void writeXmlFragment(CharSequence pStr) throws Exception {
    xXmlWriterCheckEndOpenTag();
    // Appended raw, without escaping, after closing any pending SAX start tag.
    fBuf.append(pStr);
  }

  @Override
  public void close() throws IOException {
    // Only a Closeable target is closed; otherwise close does nothing.
    if (fBuf instanceof Closeable)
      ((Closeable) fBuf).close();
  }

  @Override
  public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
    // Checked exceptions from the Appendable are wrapped in SAXException, while SAXException
    // passes through; the other SAX methods use the same pattern.
    try {
      xSaxCheckEndOpenTag();
      xWriteText(pChars, pStart, pLength);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void characters(CharSequence pStr) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteText(pStr);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  /*
   * Commentaires
   */
  @Override
  public void comment(CharSequence pStr) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteComment(pStr);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }      
  }

  @Override
  public void comment(char[] pChars, int pStart, int pLength) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteComment(pChars, pStart, pLength);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endDocument() throws SAXException {
    /* Fait rien */
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    try {
      // The top entry decides the ending: startElement("b") then endElement gives <b/>, whereas
      // startElement("a"), characters("hi"), endElement gives <a>hi</a>. Without a matching
      // startElement the lookup fails and is rethrown as SAXException.
      int vPos = fSaxTagsOpened.size() - 1;
      if (fSaxTagsOpened.get(vPos) == Boolean.FALSE) {
        writeEndEmptyTag();
      } else {
        writeCloseTag(pQName);
      }
      fSaxTagsOpened.remove(vPos);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    /* Fait rien */
  }

  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    // NOTEME Vu que l'on ne gère pas de schéma, on transmet quand même les espaces ignorables.
    characters(pCh, pStart, pLength);
  }

  @Override
  public void processingInstruction(String pTarget, String pData) throws SAXException {
    /* fait rien */
  }

  @Override
  public void setDocumentLocator(Locator pLocator) {
    /* fait rien */
  }

  @Override
  public void skippedEntity(String pName) throws SAXException {
    /* fait rien */
  }

  @Override
  public void startDocument() throws SAXException {
    /* fait rien */
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    try {
      // Closes the parent's pending start tag before this one is written, then records this tag as
      // not yet closed.
      xSaxCheckEndOpenTag();
      fSaxTagsOpened.add(Boolean.FALSE);
      xWriteStartTag(pQName);
      for (int i = 0; i < pAtts.getLength(); i++) {
        // Attributes go through writeAttribute, so null names or values are skipped and values are
        // escaped.
        writeAttribute(pAtts.getQName(i), pAtts.getValue(i));
      }
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  protected void xSaxCheckEndOpenTag() throws Exception {
    if (fSaxTagsOpened == null) {
      // The first SAX event creates the stack; 24 is only the initial capacity.
      fSaxTagsOpened = new ArrayList(24);
    }
    int vPos = fSaxTagsOpened.size() - 1;
    if (vPos >= 0 && fSaxTagsOpened.get(vPos) == Boolean.FALSE) {
      fSaxTagsOpened.set(vPos, Boolean.TRUE);
      writeEndOpenTag();
    }
  }

  protected void xXmlWriterCheckEndOpenTag() throws Exception {
    // With no SAX element ever opened there is nothing pending, so direct calls write as is
    // without creating the stack.
    if (fSaxTagsOpened == null) {
      return;
    }
    int vPos = fSaxTagsOpened.size() - 1;
    if (vPos >= 0 && fSaxTagsOpened.get(vPos) == Boolean.FALSE) {
      fSaxTagsOpened.set(vPos, Boolean.TRUE);
      writeEndOpenTag();
    }
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    /* fait rien */
  }

  /*
   * LexicalHandler
   */
  @Override
  public void endCDATA() throws SAXException {
    /* fait rien */
  }

  @Override
  public void endDTD() throws SAXException {
    /* fait rien */
  }

  @Override
  public void endEntity(String pName) throws SAXException {
    /* fait rien */
  }

  /**
   * CDATA boundaries are not written, so CDATA content reaching characters is escaped like
   * ordinary text.
   */
  @Override
  public void startCDATA() throws SAXException {
    /* fait rien */
  }

  @Override
  public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
    /* fait rien */
  }

  @Override
  public void startEntity(String pName) throws SAXException {
    /* fait rien */
  }
}
