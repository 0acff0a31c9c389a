/*
 * Combines several spell hints into one: setting hintId copies it to every member, and the anchor
 * is the first member's. The props list each member's type and anchor under "list".
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.syntax.json.IJsonSerial

class SpellGroupHint(anchorNode: ICoNode, label: String, term: String?, replacements: List<String>?, spellType: String?) : SpellHint(anchorNode, label, term, replacements, spellType)  {
  override val msgType: String  get() = "hintGroupAnnot"
  val members = ArrayList<SpellHint>()

  override var hintId = 0
    set(value) { field = value; members.forEach { it.hintId = value}}

  override fun publishAnchor(json: IJsonSerial) {
    // Throws IndexOutOfBoundsException when members is empty, so at least one member must be added
    // before publishing.
    members[0].publishAnchor(json)
  }

  override fun publishProps(json: IJsonSerial) {
    super.publishProps(json)
    json.k("list").arr {
      for (m in members) {
        json.obj { k("type").str(m.msgType); m.publishAnchor(this) }
      }
    }
  }

}
