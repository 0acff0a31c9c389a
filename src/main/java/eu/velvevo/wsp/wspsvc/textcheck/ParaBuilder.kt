/*
 * Chooses the paragraph object for a node. addPara compares the node's parents, innermost first,
 * with ancestors read from the end, and hands the node to nextMatch on any mismatch. Attributes,
 * and elements with one lone text child, become ParaSingle; other elements become a ParaComplex.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.spellcheck.ISpellPara

open class ParaBuilder(val ancestors: Array<String>) {

  var nextMatch: ParaBuilder? = null

  var inlineTags : HashMap<String,ITextInlineTransform>? = null

  var svc  : WspSvcTextCheck? = null
  set(value) {
    field = value
    nextMatch?.svc = value
  }

  open fun addPara(from: ICoNode, to: ArrayList<ISpellPara>) {
    var i = ancestors.size-1
    var p = from.parent
    while (i >= 0) {
      if (p != null && p.name == ancestors[i--]) {
        p = p.parent
      } else {
        nextMatch?.addPara(from, to)
        return
      }
    }
    if (from.type == ICoNode.ECoNodeType.attribute) {
      to.add(ParaSingle(from))
    } else {
      from.firstCh?.let {
        if (it.type == ICoNode.ECoNodeType.text && it.next == null) {
          to.add(ParaSingle(it))
          return
        }
      }
      to.add(ParaComplex(from, this))
    }
  }


fun clone(): ParaBuilder {
  val cl = ParaBuilder(ancestors)
  if(inlineTags==null) {
    inlineTags = HashMap<String,ITextInlineTransform>()
  }
  // The clone shares this map, which is created here when absent, so inline tags added later apply
  // to both.
  cl.inlineTags = inlineTags
  return cl

}
}
