package eu.velvevo.core.hint

import eu.velvevo.commons.syntax.json.IJsonSerial

/**
 * Indication (faute d'orthographe, lien mort...) qu'un fournisseur de hints produit sur un item et
 * que le service des hints envoie, en json, avec les autres hints de l'item.
 */
interface IHint {

  /** Identifiant, donné par le service des hints quand il collecte le hint. */
  var hintId: Int

  /** Famille du hint (ex. "spell", "url"), null s'il n'en a pas. */
  val familyKey: String?

  /** Vrai si l'auteur a choisi d'ignorer ce hint (attribut hint-ignore) : le service ne le rend pas. */
  val ignored: Boolean get() = false

  /** Ecrit le hint comme une valeur json (un objet). */
  fun publish(json: IJsonSerial)
}
