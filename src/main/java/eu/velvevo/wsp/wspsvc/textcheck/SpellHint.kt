/*
 * The base for hints in the spell family; it publishes the term, the replacements and the spell
 * type as metas.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.kStr
import eu.velvevo.core.hint.AnchoredHint
import eu.velvevo.wsp.wspsvc.textcheck.WspSvcTextCheck.Companion.FAMILY_spell

abstract class SpellHint (anchorNode: ICoNode, label: String, val term: String?, val replacements: List<String>?, val spellType: String?
) : AnchoredHint (anchorNode, label, FAMILY_spell) {
  override fun publishMetas (json: IJsonSerial) {
    // The metas object is left out entirely when all three are null.
    if (term != null || replacements != null || spellType != null) json.k("metas").obj {
      kStr ("term",term)
      replacements?.let { k("replacements").arr (it) }
      kStr ("spellType",spellType)
    }
  }
}
