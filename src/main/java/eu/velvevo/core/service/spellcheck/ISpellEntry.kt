package eu.velvevo.core.service.spellcheck

/**
 * Faute relevée par le vérificateur d'orthographe dans un paragraphe.
 */
interface ISpellEntry {

  /** Paragraphe de la faute. */
  val para: ISpellPara

  /** Position du premier caractère fautif dans le texte du paragraphe. */
  val offset: Int

  /** Nombre de caractères fautifs. */
  val length: Int

  /** Libellé de la faute. */
  val title: String

  /** Corrections proposées, null s'il n'y en a pas. */
  val replacements: List<String>?

  /** Nature de la faute (orthographe, grammaire...), null si le vérificateur ne la donne pas. */
  val spellType: String?
}
