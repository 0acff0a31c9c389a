package com.velvevo.xsldom.xalan.stree;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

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

  /**
   * The source tree is not modifiable: its clone is a modifiable DOM document (the JDK's), holding
   * with pDeep a copy of its children (root element, comments, processing instructions).
   */
  @Override
  public Node cloneNode(boolean pDeep) {
    try {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      Document vClone = vFactory.newDocumentBuilder().newDocument();
      for (Node vChild = pDeep ? getFirstChild() : null; vChild != null; vChild = vChild.getNextSibling()) {
        xCopyInto(vClone, vClone, vChild);
      }
      return vClone;
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Appends to pParent a copy of pNode made by pDoc, and of its subtree (the source tree doesn't
   * answer the calls of importNode on its document). A document type is not copied.
   */
  protected static void xCopyInto(Document pDoc, Node pParent, Node pNode) {
    Node vCopy;
    switch (pNode.getNodeType()) {
    case Node.ELEMENT_NODE:
      Element vElt = pNode.getNamespaceURI() != null || pNode.getLocalName() != null ? pDoc.createElementNS(pNode.getNamespaceURI(), pNode.getNodeName())
          : pDoc.createElement(pNode.getNodeName());
      NamedNodeMap vAtts = pNode.getAttributes();
      for (int i = 0; vAtts != null && i < vAtts.getLength(); i++) {
        Node vAtt = vAtts.item(i);
        if (vAtt.getNamespaceURI() != null || vAtt.getLocalName() != null) vElt.setAttributeNS(vAtt.getNamespaceURI(), vAtt.getNodeName(), vAtt.getNodeValue());
        else vElt.setAttribute(vAtt.getNodeName(), vAtt.getNodeValue());
      }
      vCopy = vElt;
      break;
    case Node.TEXT_NODE:
      vCopy = pDoc.createTextNode(pNode.getNodeValue());
      break;
    case Node.CDATA_SECTION_NODE:
      vCopy = pDoc.createCDATASection(pNode.getNodeValue());
      break;
    case Node.COMMENT_NODE:
      vCopy = pDoc.createComment(pNode.getNodeValue());
      break;
    case Node.PROCESSING_INSTRUCTION_NODE:
      vCopy = pDoc.createProcessingInstruction(pNode.getNodeName(), pNode.getNodeValue());
      break;
    default:
      return;
    }
    pParent.appendChild(vCopy);
    for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      xCopyInto(pDoc, vCopy, vChild);
    }
  }
}
