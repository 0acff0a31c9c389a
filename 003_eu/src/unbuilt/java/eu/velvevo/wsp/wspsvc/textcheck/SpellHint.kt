/*
 * Base type for spell-check hints, carrying the flagged term, suggested replacements and a spell
 * type; publishMetas writes them into a "metas" JSON object.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.kStr
import eu.velvevo.core.hint.AnchoredHint
import eu.velvevo.wsp.wspsvc.textcheck.WspSvcTextCheck.Companion.FAMILY_spell

abstract class SpellHint(anchorNode: ICoNode, label: String, val term: String?, val replacements: List<String>?, val spellType: String?) : AnchoredHint(anchorNode, label, FAMILY_spell) {
  protected open fun publishMetas(json: IJsonSerial) {
   // The metas object is left out when all three values are null, and replacements is written only
   // when it is non-null.
   if (term != null || replacements != null || spellType != null) {
      json.k("metas").obj {
        kStr("term", term)
        if (replacements != null) {
          k("replacements").arr(replacements)
        }
        kStr("spellType", spellType)
      }
   }
  }

}
