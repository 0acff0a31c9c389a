package eu.velvevo.core.hint

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.syntax.json.IJsonSerial

/**
 * Nom de l'attribut d'un élément du contenu qui liste, en query string (famille=valeur cdm), les
 * hints que l'auteur a choisi d'ignorer sur cet élément.
 */
const val HINT_IGNORE_ATT = "sc:hintIgnore"

/**
 * Hint ancré sur un noeud du contenu de l'item (un élément, un attribut, un texte).
 */
open class AnchoredHint(val anchorNode: ICoNode, label: String, familyKey: String?) : GlobalHint(label, familyKey) {

  override val msgType: String get() = "hintAnnot"

  /** Les membres communs, puis l'ancre. */
  override fun publishProps(json: IJsonSerial) {
    super.publishProps(json)
    publishAnchor(json)
  }

  /**
   * Ancre du hint : "start", l'adresse du noeud dans son document (le rang de chaque noeud parmi les
   * fils de son parent, de la racine au noeud).
   */
  open fun publishAnchor(json: IJsonSerial) {
    json.k("start").arr { writeAddress(anchorNode, this) }
  }

  /** Ecrit dans le tableau json courant le rang de chaque noeud, de la racine à pNode. */
  protected fun writeAddress(pNode: ICoNode, json: IJsonSerial) {
    // The root has no parent and writes no rank, so the root's own anchor is an empty array.
    val parent = pNode.parent ?: return
    // Recursing first writes the ranks from the root down. A node that is the third child of the
    // root's second child gives [1, 2].
    writeAddress(parent, json)
    var rank = 0
    var ch = parent.firstCh
    // Ranks are 0-based and counted by identity among all children of the parent.
    while (ch != null && ch !== pNode) {
      rank++
      ch = ch.next
    }
    json.num(rank)
  }
}
