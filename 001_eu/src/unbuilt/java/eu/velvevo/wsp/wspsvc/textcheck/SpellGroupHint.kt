/*
 * Groups several spell hints into one published hint. Setting its id gives every member the same
 * id, and its properties list each member's type and anchor.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.syntax.json.IJsonSerial

class SpellGroupHint(
    anchorNode: ICoNode, label: String, term: String?, replacements: List<String>?, spellType: String?
) : SpellHint(anchorNode, label, term, replacements, spellType) {
  override val msgType: String get() = "hintGroupAnnot"
  override var hintId: Int = 0
    set(hintId) {
      field = hintId
      for (member in members) member.hintId = hintId
    }

  override fun publishAnchor(json: IJsonSerial) {
    // Needs at least one member, because an empty list throws here.
    members[0].publishAnchor(json)
  }
  override fun publishProps(json: IJsonSerial) {
    super.publishProps(json)
    json.k("list").arr {
      for (m in members) json.obj {
        this.k("type").str(m.msgType)
        m.publishAnchor(this)
      }
    }
  }

  val members = ArrayList<SpellHint>()
}
