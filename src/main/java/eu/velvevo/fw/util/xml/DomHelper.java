package eu.velvevo.fw.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utilitaires de parcours DOM.
 */
public class DomHelper {

  /**
   * Vrai pour un noeud texte (ou CDATA) qui ne contient que des blancs XML (espace, tab, CR, LF).
   */
  public static boolean isWhiteSpaceNode(Node pNode) {
    short vType = pNode.getNodeType();
    if (vType != Node.TEXT_NODE && vType != Node.CDATA_SECTION_NODE)
      return false;
    // An empty value has no character to reject, so an empty text node counts as whitespace.
    String vData = pNode.getNodeValue();
    for (int i = 0; i < vData.length(); i++) {
      char vCh = vData.charAt(i);
      if (vCh != ' ' && vCh != '\t' && vCh != '\n' && vCh != '\r')
        return false;
    }
    return true;
  }

  /**
   * Premier élément fils de pParent d'espace de noms pNamespace (null ou "" : sans espace de noms) et
   * de nom local pLocalName, ou null.
   */
  public static Element getFirstElementChild(Element pParent, String pNamespace, String pLocalName) {
    // null and "" are normalized on both sides, so either one means no namespace.
    String vNs = (pNamespace == null || pNamespace.length() == 0) ? null : pNamespace;
    for (Node vCh = pParent.getFirstChild(); vCh != null; vCh = vCh.getNextSibling()) {
      if (vCh.getNodeType() != Node.ELEMENT_NODE)
        continue;
      String vChNs = vCh.getNamespaceURI();
      if (vChNs != null && vChNs.length() == 0)
        vChNs = null;
      // Un DOM construit sans namespaces n'a pas de nom local : on compare alors le nom du noeud.
      String vChLocalName = vCh.getLocalName() != null ? vCh.getLocalName() : vCh.getNodeName();
      // A null vNs matches only the children that have no namespace.
      if ((vNs == null ? vChNs == null : vNs.equals(vChNs)) && pLocalName.equals(vChLocalName))
        return (Element) vCh;
    }
    return null;
  }

  /**
   * Premier élément fils de pParent nommé pTagName ; s'il n'existe pas, il est créé (sans espace de
   * noms) et ajouté en dernier fils.
   */
  public static Element getFirstElementChildOrCreate(Element pParent, String pTagName) {
    for (Node vCh = pParent.getFirstChild(); vCh != null; vCh = vCh.getNextSibling()) {
      // This matches the qualified node name, prefix included, whatever the namespace.
      if (vCh.getNodeType() == Node.ELEMENT_NODE && pTagName.equals(vCh.getNodeName()))
        return (Element) vCh;
    }
    // createElement builds an element without a namespace, placed after any existing children.
    Element vResult = pParent.getOwnerDocument().createElement(pTagName);
    pParent.appendChild(vResult);
    return vResult;
  }

}
