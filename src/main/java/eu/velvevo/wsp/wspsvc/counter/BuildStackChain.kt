/*
 * Groups a counter item, its source DOM node, and numChanged.
 */
package eu.velvevo.wsp.wspsvc.counter

import org.w3c.dom.Node

class BuildStackChain(
    val counterItem: ICounterItem,
    val fromElt: Node,
    val numChanged: Boolean
)
