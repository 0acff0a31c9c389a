/*
 * Finds the item that encloses a node by walking forward along the next links and counting the
 * items that open and close on the way; with no enclosing item, the chain itself is returned.
 */
package eu.velvevo.wsp.wspsvc.counter

sealed interface ICounterNode {

    var next: ICounterNode?

    fun getParentOrStartChain(chain:CounterChain):ICounterItem {
        var n = next
        var depth = if(this is ICounterItem) 1 else 0
        while(n!= null) {
            when(n) {
                is ICounterItem -> depth ++
                is ICounterItemEnd -> {
                    // Post-decrement: an end seen at depth 0 closes no item met so far, so its
                    // start is the enclosing item; from an item, depth 1 lets its own end pass.
                    if(depth-- == 0) {
                        return n.start
                    }
                }
                else -> {}
            }
            n = n.next
        }
        return chain
    }
}
