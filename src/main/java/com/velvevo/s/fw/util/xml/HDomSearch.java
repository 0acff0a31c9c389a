package com.velvevo.s.fw.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Recherches dans un DOM.
 */
public abstract class HDomSearch {

  /**
   * Premier élément fils direct de pParent portant le nom pName.
   * @return null si aucun fils ne porte ce nom.
   */
  public static Element hFindFirst(Element pParent, String pName) {
    // Looks at direct children only. Text, comment and other non-element nodes are skipped.
    for (Node vNode = pParent.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
      // getNodeName is the qualified name, so a prefixed element only matches when pName includes
      // its prefix.
      if (vNode.getNodeType() == Node.ELEMENT_NODE && pName.equals(vNode.getNodeName())) {
        return (Element) vNode;
      }
    }
    return null;
  }

  /**
   * Premier élément fils direct de pParent portant le nom pName ; s'il n'existe pas, il est créé
   * et ajouté en dernier fils.
   */
  public static Element hFindFirstOrCreate(Element pParent, String pName) {
    Element vElement = hFindFirst(pParent, pName);
    if (vElement == null) {
      // Created without a namespace, in the parent's document, and appended after any existing
      // children.
      vElement = pParent.getOwnerDocument().createElement(pName);
      pParent.appendChild(vElement);
    }
    return vElement;
  }
}
