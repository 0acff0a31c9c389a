package com.velvevo.xsldom.xalan.stree;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * The Xalan source tree document (ApacheDocumentImpl, relocated) that callers build themselves,
 * synchronously or not.
 */
public class DocumentImpl extends ApacheDocumentImpl {

  public DocumentImpl() {
    this(false);
  }

  /**
   * @param pUseMultiThreading true when the tree is read while another thread still builds it.
   */
  public DocumentImpl(boolean pUseMultiThreading) {
    super();
    xInit(pUseMultiThreading);
  }

  /**
   * @param pCharBufSize initial size of the buffer that holds the text of the tree.
   */
  public DocumentImpl(boolean pUseMultiThreading, int pCharBufSize) {
    super(pCharBufSize);
    xInit(pUseMultiThreading);
  }

  /**
   * The builders of the tree (StreeDOMBuilder) and appendChild ask the handler of the document
   * whether to strip whitespace: a document built by its owner has a handler of its own, which
   * keeps it all. Readers of a node wait until it is complete: without another thread building
   * the tree there is nothing to wait for, so its nodes are complete from the start.
   */
  protected void xInit(boolean pUseMultiThreading) {
    setUseMultiThreading(pUseMultiThreading);
    setSourceTreeHandler(new SourceTreeHandler());
    setComplete(!pUseMultiThreading);
  }

  /**
   * Elements of this document are ElementImpl, namespaced or not, so that callers can cast them;
   * they are complete as the document is.
   */
  @Override
  public Element createElement(String pName) {
    return new ElementImpl(this, pName, !getUseMultiThreading());
  }

  @Override
  public Element createElementNS(String pNamespaceURI, String pQName) {
    return new ElementImpl(this, pNamespaceURI, pQName, !getUseMultiThreading());
  }

  @Override
  public DocumentFragment createDocumentFragment() {
    DocumentFragmentImpl vFrag = (DocumentFragmentImpl) super.createDocumentFragment();
    vFrag.setSourceTreeHandler(getSourceTreeHandler());
    vFrag.setComplete(!getUseMultiThreading());
    return vFrag;
  }
}
