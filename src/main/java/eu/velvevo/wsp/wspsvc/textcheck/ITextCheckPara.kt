/*
 * A spell-check paragraph that also exposes its source node and converts a spell entry into a hint
 * or null.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.spellcheck.ISpellEntry
import eu.velvevo.core.service.spellcheck.ISpellPara

interface ITextCheckPara : ISpellPara {
  val paraNode : ICoNode
  fun createHint(entry: ISpellEntry, ignore: (ICoNode) -> Boolean): SpellHint?
}
