package com.velvevo.xsldom.xalan.stree;

import org.w3c.dom.Element;

/**
 * The Xalan source tree document (ApacheDocumentImpl, relocated) that callers build themselves,
 * synchronously or not.
 */
public class DocumentImpl extends ApacheDocumentImpl {

  public DocumentImpl() {
    super();
  }

  /**
   * @param pUseMultiThreading true when the tree is read while another thread still builds it.
   */
  public DocumentImpl(boolean pUseMultiThreading) {
    super();
    setUseMultiThreading(pUseMultiThreading);
  }

  /**
   * @param pCharBufSize initial size of the buffer that holds the text of the tree.
   */
  public DocumentImpl(boolean pUseMultiThreading, int pCharBufSize) {
    super(pCharBufSize);
    setUseMultiThreading(pUseMultiThreading);
  }

  /**
   * Elements of this document are ElementImpl, namespaced or not, so that callers can cast them.
   */
  @Override
  public Element createElement(String pName) {
    return new ElementImpl(this, pName, false);
  }

  @Override
  public Element createElementNS(String pNamespaceURI, String pQName) {
    return new ElementImpl(this, pNamespaceURI, pQName, false);
  }
}
