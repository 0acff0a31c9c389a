/*
 * Treats one node's own text as the whole paragraph, so each spell entry maps to a single leaf
 * hint on that node, with no offset table or multi-node grouping.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.spellcheck.ISpellEntry

class ParaSingle(override val paraNode: ICoNode) : ITextCheckPara {
  override val paraText: CharSequence
    get() = paraNode.text

  override fun createHint(entry: ISpellEntry, ignore: (ICoNode) -> Boolean): SpellHint {
    // Entry offsets apply directly because paraText is the node's own text.
    return SpellLeafHint(paraNode, entry.title, entry.offset, entry.length,
            entry.para.paraText.subSequence(entry.offset, entry.offset + entry.length).toString(), entry.replacements, entry.spellType
    ).apply {
      // The ignore flag comes from the node's parent, and a node without a parent throws here.
      setIgnore(ignore(paraNode.parent!!))
    }
  }
}
