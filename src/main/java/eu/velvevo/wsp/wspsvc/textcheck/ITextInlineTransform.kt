/*
 * A chain of inline transforms: best picks the matching link, and build adds that node's text to a
 * paragraph.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode

interface ITextInlineTransform {

  var nextMatch: ITextInlineTransform?

  fun best(node: ICoNode): ITextInlineTransform?

  fun build(tag: ICoNode, inPara: ParaComplex, builder: ParaBuilder)

}
