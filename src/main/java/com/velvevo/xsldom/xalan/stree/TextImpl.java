package com.velvevo.xsldom.xalan.stree;

import com.velvevo.xsldom.xalan.res.XSLTErrorResources;
import com.velvevo.xsldom.xml.utils.FastStringBuffer;

import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * The Xalan source tree text node (ApacheTextImpl, relocated) to which a builder can append the
 * text of the following SAX characters events, as one node. Its subclasses CommentImpl and
 * CDATASectionImpl are built the same way.
 */
public class TextImpl extends ApacheTextImpl {

  public TextImpl(DocumentImpl pDoc, String pData) {
    super(pDoc, pData);
  }

  public TextImpl(DocumentImpl pDoc, char[] pCh, int pStart, int pLength) {
    super(pDoc, pCh, pStart, pLength);
  }

  /**
   * Appends pLength chars of pCh to the text of this node. While its text is the last one in the
   * text buffer of the document, the chars go on at the end of the buffer; otherwise (text given
   * as a string, read already, or followed by other text in the buffer) the node holds its whole
   * text as a string from then on.
   */
  public void appendText(char[] pCh, int pStart, int pLength) {
    FastStringBuffer vChars = m_doc.m_chars;
    // The buffer is shared by all the texts of the document, so the end check and the append must
    // not interleave with another writer.
    synchronized (vChars) {
      // A text at 10 of length 5, in a buffer of 15 chars, grows in place. Once anything follows
      // it in the buffer, its chars are copied out instead.
      if (m_data == null && m_start + m_length == vChars.length()) {
        vChars.append(pCh, pStart, pLength);
        m_length += pLength;
      } else {
        m_data = getData().concat(new String(pCh, pStart, pLength));
        // -1 marks that the buffer no longer holds this text; from then on m_data is the whole of
        // it.
        m_start = -1;
        m_length = m_data.length();
      }
    }
  }

  // DOM level 3, which the source tree (DOM level 2) does not implement, except for reading the
  // text: the others fail as the level 2 members that the tree lacks (UnImplNode).

  public String getTextContent() {
    // For text, comment and CDATA, the content is their data.
    return getData();
  }

  public boolean isSameNode(Node pOther) {
    // Sameness here is identity of the Java object.
    return this == pOther;
  }

  public void setTextContent(String pText) {
    // Each of the following reports ER_FUNCTION_NOT_SUPPORTED through error.
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
  }

  public short compareDocumentPosition(Node pOther) {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return 0;
  }

  public String getBaseURI() {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return null;
  }

  public String lookupPrefix(String pNamespaceURI) {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return null;
  }

  public boolean isDefaultNamespace(String pNamespaceURI) {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return false;
  }

  public String lookupNamespaceURI(String pPrefix) {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return null;
  }

  public boolean isEqualNode(Node pOther) {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return false;
  }

  public Object getFeature(String pFeature, String pVersion) {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return null;
  }

  public Object setUserData(String pKey, Object pData, UserDataHandler pHandler) {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return null;
  }

  public Object getUserData(String pKey) {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return null;
  }

  public boolean isElementContentWhitespace() {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return false;
  }

  public String getWholeText() {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return null;
  }

  public Text replaceWholeText(String pContent) {
    error(XSLTErrorResources.ER_FUNCTION_NOT_SUPPORTED);
    return null;
  }
}
