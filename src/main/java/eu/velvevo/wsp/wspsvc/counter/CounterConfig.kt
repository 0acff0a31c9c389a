package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.wsp.item.IItemDef
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Counter configuration read as a bean from a `counter` element of the counter service:
 * ```
 * <counter class="eu.velvevo.wsp.wspsvc.counter.CounterConfig">
 *   <itemSgn value="file"/>      <!-- regexp on the signature of the items that may start a chain (all if absent) -->
 *   <startElt value="counter"/>  <!-- element starting a chain -->
 *   <chainAtt value="chain"/>    <!-- attribute naming the chain (the start element's name if absent) -->
 *   <entryElt value="fig"/>      <!-- counted element, identified by entryIdAtt -->
 *   <entryIdAtt value="id"/>
 *   <refElt value="part"/>       <!-- element referencing another item, whose entries are counted in place -->
 *   <refAtt value="ref"/>
 * </counter>
 * ```
 * Elements are matched by local name. An entry or a reference carrying chainAtt belongs only to the
 * chain it names, without it to every chain.
 */
class CounterConfig : ICounterConfig {

    var itemSgn: String? = null
        set(value) {
            field = value
            // The regex is compiled once, when itemSgn is set. Setting null clears it, and an
            // invalid pattern throws here.
            sgnRegex = value?.toRegex()
        }
    private var sgnRegex: Regex? = null

    var startElt: String? = null
    var chainAtt: String? = null
    var entryElt: String? = null
    var entryIdAtt: String? = null
    var refElt: String? = null
    var refAtt: String? = null

    override fun couldContainStartChain(item: IItemDef): Boolean {
        // With no itemSgn every item may start a chain. Once it is set, an item without a
        // signature never can, and the regex must match the whole signature.
        val regex = sgnRegex ?: return true
        return item.signature?.let { regex.matches(it) } ?: false
    }

    /**
     * Chains are reported in document order, one per start element. The same chainId may be
     * reported several times.
     */
    override fun findAllChains(doc: Document, cb: (chainId: String, firstNodeInChain: Node) -> Unit) {
        var node: Node? = doc.documentElement
        while (node != null) {
            if (node is Element && localName(node) == startElt) {
                cb(chainId(node), node)
            }
            node = nextInDoc(node)
        }
    }

    /**
     * Walks the document in order from `from` (its descendants first) up to its end, and reports the
     * first entry or reference of the chain found.
     */
    override fun findNextNode(chainId: String, from: Node, cbItem: (chainId: String, item: Node) -> Unit, cbEntry: (entryId: String, entry: Node) -> Unit) {
        // The walk starts after `from`, so `from` itself is never reported. It also continues past
        // `from`'s subtree to the end of the document.
        var node = nextInDoc(from)
        while (node != null) {
            if (node is Element && inChain(node, chainId)) {
                val name = localName(node)
                if (name == entryElt) {
                    val entryId: String? = node.getAttribute(entryIdAtt ?: "")
                    // DOM getAttribute gives "" for a missing attribute. An entry without an id is
                    // skipped, and the walk goes on.
                    if (!entryId.isNullOrEmpty()) {
                        cbEntry(entryId, node)
                        return
                    }
                }
                if (name == refElt) {
                    val ref: String? = node.getAttribute(refAtt ?: "")
                    if (!ref.isNullOrEmpty()) {
                        cbItem(ref, node)
                        return
                    }
                }
            }
            node = nextInDoc(node)
        }
    }

    private fun chainId(startElt: Element): String {
        val id = chainAtt?.let { startElt.getAttribute(it) }
        // <counter chain="figs"> gives "figs", while <counter> gives "counter".
        return if (id.isNullOrEmpty()) localName(startElt) else id
    }

    private fun inChain(elt: Element, chainId: String): Boolean {
        val att = chainAtt ?: return true
        val id: String? = elt.getAttribute(att)
        // With chainAtt="chain", <fig chain="a"> belongs only to chain "a", and <fig> belongs to
        // every chain.
        return id.isNullOrEmpty() || id == chainId
    }

    /**
     * localName is null for nodes built by non-namespace-aware DOM methods. nodeName may then
     * include a prefix.
     */
    private fun localName(node: Node): String = node.localName ?: node.nodeName

    /**
     * This is the pre-order successor: the first child, else the next sibling of the node or of
     * its nearest ancestor. It is null at the end of the document.
     */
    private fun nextInDoc(node: Node): Node? {
        node.firstChild?.let { return it }
        var n: Node? = node
        while (n != null) {
            n.nextSibling?.let { return it }
            n = n.parentNode
        }
        return null
    }
}
