/*
 * Finds chains in a DOM document. findAllChains reports each chain's first node, and findNextNode
 * reports the following item or entry nodes through callbacks.
 */
package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.wsp.item.IItemDef
import org.w3c.dom.Document
import org.w3c.dom.Node

interface ICounterConfig {

    fun couldContainStartChain(item:IItemDef): Boolean

    fun findAllChains(doc:Document, cb: (chainId:String, firstNodeInChain:Node)->Unit)
    fun findNextNode(chainId:String, from:Node, cbItem:(chainId:String, item:Node)->Unit, cbEntry: (entryId:String, entry:Node)->Unit)
}
