/*
 * A spell hint pinned to a character range inside its anchor node, published as a start array plus
 * a length.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.syntax.json.IJsonSerial

class SpellLeafHint(anchorNode: ICoNode, label: String, val offset: Int, val length: Int, term: String? = null, replacements: List<String>? = null, spellType: String? = null
) : SpellHint(anchorNode, label, term, replacements, spellType) {
  override val msgType: String get() = "hintTextAnnot"

  override fun publishAnchor(json: IJsonSerial) {
    // The start array holds the anchor node's toXaIn output followed by the offset.
    json.k("start").arr { anchorNode.toXaIn(oldApi!!); num(offset) }
    json.k("length").num(length)
  }

}
