package com.velvevo.xsldom.xalan.stree;

import eu.velvevo.commons.conode.ICoNode;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The Xalan source tree document (ApacheDocumentImpl, relocated) that callers build themselves,
 * synchronously or not. It is also the ICoNode of its content: its elements, attributes and texts
 * are seen as ICoNode through views (comments and processing instructions are left out).
 */
public class DocumentImpl extends ApacheDocumentImpl implements ICoNode {

  /** One view per node of the tree: callers compare ICoNode by identity. */
  protected final Map<Node, CoNodeView> fCoNodes = Collections.synchronizedMap(new IdentityHashMap<Node, CoNodeView>());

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
    // The fragment gets the handler and the completeness of the document, as the elements made by
    // createElement do.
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
      // With pDeep false the loop never starts, and the clone is an empty document.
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
      // A node with a namespace or a local name is copied with createElementNS under its qualified
      // name, which keeps its prefix. A node with neither is copied with createElement.
      Element vElt = pNode.getNamespaceURI() != null || pNode.getLocalName() != null ? pDoc.createElementNS(pNode.getNamespaceURI(), pNode.getNodeName())
          : pDoc.createElement(pNode.getNodeName());
      NamedNodeMap vAtts = pNode.getAttributes();
      for (int i = 0; vAtts != null && i < vAtts.getLength(); i++) {
        Node vAtt = vAtts.item(i);
        // Each attribute follows the same rule. Attributes are copied here because the child loop
        // below never reaches them.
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
    // The copy is attached before its children go into it, and siblings are visited in order, so
    // document order is kept.
    pParent.appendChild(vCopy);
    for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      xCopyInto(pDoc, vCopy, vChild);
    }
  }

  // ICoNode of the document.

  @Override
  public ECoNodeType getType() {
    return ECoNodeType.document;
  }

  @Override
  public String getName() {
    return "";
  }

  @Override
  public String getNs() {
    return null;
  }

  @Override
  public String getText() {
    // Holds all the text and CDATA under the document, with comments and processing instructions
    // left out; an empty document gives "".
    return xText(this, new StringBuilder()).toString();
  }

  @Override
  public ICoNode getParent() {
    return null;
  }

  @Override
  public ICoNode getFirstCh() {
    // Leading comments and processing instructions are skipped; the result is null when the
    // document has no element or text child.
    return xCoNodeFrom(getFirstChild());
  }

  @Override
  public ICoNode getNext() {
    return null;
  }

  /** The ICoNode of pNode: this document, or the view of pNode, made on first demand. */
  protected ICoNode xCoNode(Node pNode, CoNodeView pOwnerElt, int pAttIndex) {
    // Each view is made once per node and kept as long as the document, so a node always answers
    // the same view. pOwnerElt and pAttIndex count only when the view is first made.
    if (pNode == null) return null;
    if (pNode == this) return this;
    return fCoNodes.computeIfAbsent(pNode, (k) -> new CoNodeView(k, pOwnerElt, pAttIndex));
  }

  /** The ICoNode of pNode or of the first of its next siblings that is an element or a text. */
  protected ICoNode xCoNodeFrom(Node pNode) {
    while (pNode != null && pNode.getNodeType() != ELEMENT_NODE && pNode.getNodeType() != TEXT_NODE && pNode.getNodeType() != CDATA_SECTION_NODE) {
      pNode = pNode.getNextSibling();
    }
    return xCoNode(pNode, null, -1);
  }

  /** Appends to pBuf the texts under pNode, in document order. */
  protected static StringBuilder xText(Node pNode, StringBuilder pBuf) {
    for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild.getNodeType() == TEXT_NODE || vChild.getNodeType() == CDATA_SECTION_NODE) pBuf.append(vChild.getNodeValue());
      else if (vChild.getNodeType() == ELEMENT_NODE) xText(vChild, pBuf);
    }
    return pBuf;
  }

  /**
   * ICoNode of an element, a text, or an attribute of an element: the attributes are the first
   * children of their element, and hold their value in a text child (a view with no node).
   */
  protected class CoNodeView implements ICoNode {

    protected final Node fNode;

    /** Element of an attribute, or the attribute of its value text; null for the others. */
    protected final CoNodeView fOwner;

    /** Rank of an attribute among those of its element. */
    protected final int fAttIndex;

    protected CoNodeView fValueText = null;

    protected CoNodeView(Node pNode, CoNodeView pOwner, int pAttIndex) {
      fNode = pNode;
      fOwner = pOwner;
      fAttIndex = pAttIndex;
    }

    @Override
    public ECoNodeType getType() {
      if (fNode == null) return ECoNodeType.text;
      switch (fNode.getNodeType()) {
      case ELEMENT_NODE:
        return ECoNodeType.element;
      case ATTRIBUTE_NODE:
        return ECoNodeType.attribute;
      default:
        return ECoNodeType.text;
      }
    }

    @Override
    public String getName() {
      return getType() == ECoNodeType.text ? "" : fNode.getNodeName();
    }

    @Override
    public String getNs() {
      return getType() == ECoNodeType.text ? null : fNode.getNamespaceURI();
    }

    @Override
    public String getText() {
      // The value is read through the owning attribute at each call, not kept.
      if (fNode == null) return fOwner.fNode.getNodeValue();
      return fNode.getNodeType() == ELEMENT_NODE ? xText(fNode, new StringBuilder()).toString() : fNode.getNodeValue();
    }

    @Override
    public ICoNode getParent() {
      // An attribute answers its element, and a value text its attribute. Other views go up the
      // DOM, and a root element answers the document itself.
      return fOwner != null ? fOwner : xCoNode(fNode.getParentNode(), null, -1);
    }

    @Override
    public synchronized ICoNode getFirstCh() {
      if (fNode == null) return null;
      if (fNode.getNodeType() == ATTRIBUTE_NODE) {
        if (fValueText == null) fValueText = new CoNodeView(null, this, -1);
        return fValueText;
      }
      NamedNodeMap vAtts = fNode.getAttributes();
      // The first attribute, ranked 0 and owned by this view, comes before the element and text
      // children.
      if (vAtts != null && vAtts.getLength() > 0) return xCoNode(vAtts.item(0), this, 0);
      return xCoNodeFrom(fNode.getFirstChild());
    }

    @Override
    public ICoNode getNext() {
      if (fNode == null) return null;
      if (fNode.getNodeType() == ATTRIBUTE_NODE) {
        NamedNodeMap vAtts = fOwner.fNode.getAttributes();
        if (fAttIndex + 1 < vAtts.getLength()) return xCoNode(vAtts.item(fAttIndex + 1), fOwner, fAttIndex + 1);
        // After the last attribute comes the first element or text child of the element: with
        // attributes a and b and a text t, the chain is a, b, t.
        return xCoNodeFrom(fOwner.fNode.getFirstChild());
      }
      // Attributes are not DOM siblings of the children, so elements and texts never lead back to
      // them.
      return xCoNodeFrom(fNode.getNextSibling());
    }
  }
}
