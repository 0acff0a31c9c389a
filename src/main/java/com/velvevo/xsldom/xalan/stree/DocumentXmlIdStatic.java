package com.velvevo.xsldom.xalan.stree;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Document whose getElementById finds the elements by their xml:id attribute. The ids are read
 * once, at the first lookup, so the tree must be complete by then (later changes are not seen).
 */
public class DocumentXmlIdStatic extends DocumentImpl {

  public static final String XML_ID = "xml:id";

  protected boolean fXmlIdsIndexed;

  public DocumentXmlIdStatic() {
    super(false);
  }

  @Override
  public Element getElementById(String pId) {
    if (!fXmlIdsIndexed) {
      // The flag is set only after the walk ends, so a walk that throws is made again at the next
      // lookup.
      xIndexXmlIds(getDocumentElement());
      fXmlIdsIndexed = true;
    }
    return super.getElementById(pId);
  }

  protected void xIndexXmlIds(Element pElt) {
    if (pElt == null) return;
    String vId = pElt.getAttribute(XML_ID);
    // Elements without xml:id, or with an empty one, are left out of the index.
    if (vId != null && vId.length() > 0) setIDAttribute(vId, pElt);
    for (Node vChild = pElt.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild.getNodeType() == Node.ELEMENT_NODE) xIndexXmlIds((Element) vChild);
    }
  }

  /**
   * The same, for a document read by several threads: the first lookups do not index it twice.
   */
  public static class DocumentXmlIdStaticSync extends DocumentXmlIdStatic {

    @Override
    public synchronized Element getElementById(String pId) {
      return super.getElementById(pId);
    }
  }
}
