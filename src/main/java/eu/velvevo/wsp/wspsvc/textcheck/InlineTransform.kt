/*
 * Wraps an inline element's children in optional prefix and suffix text; best always returns this,
 * so this class never consults nextMatch.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode

class InlineTransform(
  val prefix: String?,
  val suffix: String?) : ITextInlineTransform {

  override var nextMatch: ITextInlineTransform? = null

  override fun best(node: ICoNode): InlineTransform = this

  override fun build(tag: ICoNode, inPara: ParaComplex, builder: ParaBuilder) {
    prefix?.let {
      inPara.paraText.append(prefix)
    }
    inPara.buildChildren(tag, builder)
    suffix?.let {
      inPara.paraText.append(it)
    }

  }
}
