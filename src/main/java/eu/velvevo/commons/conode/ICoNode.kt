package eu.velvevo.commons.conode

import eu.velvevo.commons.syntax.json.IJsonSerializer

/**
 * Noeud d'un contenu XML tenu en memoire (document, element, attribut ou texte), chaine a ses
 * voisins : parent, premier fils, frere suivant. Les attributs d'un element sont des fils de type
 * attribute, places avant ses autres fils, et portent leur valeur dans un fils texte.
 */
interface ICoNode {

  enum class ECoNodeType {
    document, element, attribute, text
  }

  val type: ECoNodeType

  /** Nom qualifie d'un element ou d'un attribut (ex. "sc:refUri"), "" pour les autres noeuds. */
  val name: String

  /** URI d'espace de noms d'un element ou d'un attribut, ou null. */
  val ns: String?

  /**
   * Texte du noeud : celui d'un noeud texte, la valeur d'un attribut, la concatenation des textes
   * descendants d'un element ou d'un document.
   */
  val text: String

  val parent: ICoNode?

  val firstCh: ICoNode?

  val next: ICoNode?

  /** Premier fils de type element, ou null. */
  val firstChildElt: ICoNode?
    get() {
      var ch = firstCh
      while (ch != null && ch.type != ECoNodeType.element) ch = ch.next
      return ch
    }

  /**
   * Noeud suivant dans l'ordre du document : le premier fils, sinon le frere suivant de ce noeud
   * ou du plus proche ancetre qui en a un. null a la fin du document.
   */
  fun gotoNextCoNode(): ICoNode? {
    // The first child comes before any sibling, which makes the walk depth-first in document
    // order.
    firstCh?.let { return it }
    var n: ICoNode? = this
    while (n != null) {
      // The climb ends at the root, whose parent is null, so the last node of the document yields
      // null.
      n.next?.let { return it }
      n = n.parent
    }
    return null
  }

  /**
   * Ecrit dans le tableau json courant l'adresse de ce noeud dans son document : le rang de chaque
   * noeud parmi les fils de son parent, de la racine au noeud.
   */
  fun toXaIn(pJson: IJsonSerializer) {
    // The root writes nothing. Each ancestor writes its rank before this node does, so ranks run
    // from root to node: the third child of the document's first child writes 0, 2.
    val vParent = parent ?: return
    vParent.toXaIn(pJson)
    var vRank = 0
    var vCh = vParent.firstCh
    // Compared by identity. Attributes and text nodes are children too, so they count in the rank.
    while (vCh != null && vCh !== this) {
      vRank++
      vCh = vCh.next
    }
    pJson.valNumber(vRank as Number)
  }
}

/** L'attribut pName de ce noeud, ou null. */
fun ICoNode.getAtt(pName: String): ICoNode? {
  var ch = firstCh
  while (ch != null) {
    // Every child is scanned, not only the leading attributes.
    if (ch.type == ICoNode.ECoNodeType.attribute && ch.name == pName) return ch
    ch = ch.next
  }
  return null
}

/** Premier fils de type element, ou null. */
fun ICoNode.getFirstChildElt(): ICoNode? = firstChildElt

/** Appelle action sur chaque fils, dans l'ordre. */
inline fun ICoNode.forEachChild(action: (ICoNode) -> Unit) {
  var ch = firstCh
  while (ch != null) {
    // next is read before calling action, so the walk does not follow a change that action makes
    // to ch.next.
    val next = ch.next
    action(ch)
    ch = next
  }
}

/** Appelle action sur chaque ancetre, du parent jusqu'a la racine (document). */
inline fun ICoNode.forEachAncestor(action: (ICoNode) -> Unit) {
  var p = parent
  while (p != null) {
    action(p)
    p = p.parent
  }
}
