package eu.velvevo.commons.util.xml

import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Premier élément fils de nom local [localName] et d'espace de noms [ns] (null : sans espace de
 * noms), ou null.
 */
fun Element.firstElt(localName: String, ns: String?): Element? {
  var ch: Node? = firstChild
  while (ch != null) {
    // Elements created by DOM Level 1 methods have a null localName, so they never match.
    if (ch is Element && ch.localName == localName && ch.namespaceURI == ns) return ch
    ch = ch.nextSibling
  }
  return null
}

/**
 * Appelle [action] sur chaque élément fils, dans l'ordre, jusqu'au premier résultat non null,
 * qui est rendu ; null si aucun.
 */
inline fun <R> Element.inChildrenElt(action: (Element) -> R?): R? {
  var ch: Node? = firstChild
  while (ch != null) {
    // This is a non-local return, allowed because the function is inline; a null result moves on
    // to the next sibling.
    if (ch is Element) action(ch)?.let { return it }
    ch = ch.nextSibling
  }
  return null
}

/** Valeur de l'attribut [name], ou null s'il est absent (là où getAttribute rend ""). */
fun Element.getAttr(name: String): String? = if (hasAttribute(name)) getAttribute(name) else null
