/*
 * Spell hint for a character span: start holds the anchor node's position followed by offset, and
 * length is written beside it.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.syntax.json.IJsonSerial

class SpellLeafHint(anchorNode: ICoNode, label: String, val offset: Int, val length: Int, term: String ?= null, replacements: List<String> ?= null, spellType: String ?= null) :
  SpellHint(anchorNode, label, term, replacements, spellType)  {

  override val msgType: String  get() = "hintTextAnnot"

  override fun publishAnchor(json: IJsonSerial) {
    json.k("start").arr {
      anchorNode.toXaIn(oldApi.let{it}!!)
      num(offset)
    }
    json.k("length").num(length)
  }

}
