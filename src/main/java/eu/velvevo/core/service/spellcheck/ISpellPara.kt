package eu.velvevo.core.service.spellcheck

/**
 * Paragraphe soumis au vérificateur d'orthographe.
 */
interface ISpellPara {

  /** Texte du paragraphe ; les positions des entrées s'y rapportent. */
  val paraText: CharSequence
}
