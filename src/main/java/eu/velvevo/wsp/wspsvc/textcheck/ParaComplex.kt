/*
 * Flattens a paragraph element into one text for spell checking and maps entries back to text
 * nodes. Construction walks the children: each text node is stored with its start offset in
 * paraText, and elements go to the inline transform registered for their name, which may append
 * text or recurse. createHint finds the nodes that hold an entry's first and last chars and
 * returns one leaf hint or a group hint spanning them.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.spellcheck.ISpellEntry

class ParaComplex(override val paraNode: ICoNode, builder: ParaBuilder) : ArrayList<ICoNode>(), ITextCheckPara {
/**
 * offsets[i] is the start in paraText of the i-th stored node, so the list never decreases.
 */
var offsets = ArrayList<Int>()
  override val paraText = StringBuilder()

  init {
    buildChildren(paraNode, builder)
  }

  fun buildChildren(tag: ICoNode, builder: ParaBuilder) {
    var ch = tag.firstCh
    while (ch != null) {
      buildInline(ch, builder)
      ch = ch.next
    }
  }

  fun buildInline(ch: ICoNode, builder: ParaBuilder) {
    if (ch.type == ICoNode.ECoNodeType.text) {
      add(ch); offsets.add(paraText.length); paraText.append(ch.text)
    } else if (ch.type == ICoNode.ECoNodeType.element) {
      builder.inlineTags?.let { inlines ->
        inlines[ch.name]?.let {
          it.best(ch)?.build(ch, this, builder)
        }
      }
    }
  }

  override fun createHint(entry: ISpellEntry, ignore: (ICoNode) -> Boolean): SpellHint? {
    // Locate the text nodes holding the start and the last char of the entry
    var iStart = offsets.binarySearch(entry.offset)
    // A miss returns -(insertion point)-1, so this picks the node starting before the offset; for
    // example, offsets [0,5,12] with offset 7 give -3, then 1.
    if (iStart < 0) iStart = -iStart - 2
    // An empty paragraph, or an offset inside text appended before the first text node, yields
    // null.
    if (iStart < 0) return null
    var iEnd = if (entry.length > 0) offsets.binarySearch(entry.offset + entry.length - 1) else iStart
    if (iEnd < 0) iEnd = -iEnd - 2
    val term = entry.para.paraText.subSequence(entry.offset, entry.offset + entry.length).toString()

    val startNode = get(iStart)
    if (iStart == iEnd) {
      return newLeaf(startNode, entry.offset - offsets[iStart], term, entry, ignore(startNode.parent!!))
    } else {
      return SpellGroupHint(startNode, entry.title, term, entry.replacements, entry.spellType).apply {
        setIgnore(ignore(startNode.parent!!))
        newLeaf(startNode, entry.offset - offsets[iStart], entry)?.let {
          members += it
        }
        for (i in (iStart + 1) until iEnd) {
          this@ParaComplex[i].let { node ->
            members += SpellLeafHint(node, entry.title, 0, node.text.length)
          }
        }
        this@ParaComplex[iEnd].let { node ->
          if (node.text.isNotEmpty()) members += SpellLeafHint(node, entry.title, 0,
              (entry.offset + entry.length - offsets[iEnd]).coerceAtMost(node.text.length))
        }
      }.takeIf { it.members.isNotEmpty() }
    }
  }

  /**
   * Returns null when the offset lies at or past the node's end; otherwise the length is clipped
   * to what the node holds.
   */
  fun newLeaf(node: ICoNode, offset: Int, term: String, entry: ISpellEntry, ignore: Boolean): SpellLeafHint? {
    return if (node.text.length <= offset) null else SpellLeafHint(node, entry.title, offset, entry.length.coerceAtMost(node.text.length - offset), term,
            entry.replacements, entry.spellType).apply {
      setIgnore(ignore)
    }
  }

  fun newLeaf(node: ICoNode, offset: Int, entry: ISpellEntry): SpellLeafHint? {
    return if (node.text.length <= offset) null else SpellLeafHint(node, entry.title, offset, entry.length.coerceAtMost(node.text.length - offset))
  }
}
