/*
 * Represents one counter chain as the head of a singly linked list of nodes reached through next.
 * The nodes are numbered entries, nested items closed by end markers, and duplicate markers
 * pointing back to an earlier item. The chain is itself an item and records, by srcRef, every item
 * involved, starting with itself. It can write the whole list as nested JSON for debugging.
 */
package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.commons.syntax.json.IJsonSerial

class CounterChain(
    override val srcRef:String,
    override val srcUri:String,
    val chainId:String,
    val conf: ICounterConfig
): ICounterItem {

    override var duplicates: MutableSet<ICounterItemDup>? = null
    // a mettre à jour lorsqu'on ajoute un nouveau element
    val srcInvolved = HashMap<String, ICounterItem>()

    /**
     * Seeds the map so the chain's own source counts as involved from construction on.
     */
    init{
        srcInvolved[srcRef] = this
    }

    override var next: ICounterNode? = null

    fun chains2JsonForDebug(o: IJsonSerial): IJsonSerial {
        o.k(chainId).arr {

            var n = next
            while(n != null) {
                // Branch order matters for nodes matching several types. An entry prints as
                // number:entryId, for example 2:fig1. An item opens a nested array that starts
                // with its srcRef, and its end marker closes that array, so the JSON nesting
                // mirrors the list order.
                when (n) {
                    is ICounterEntry -> str("${n.number}:${n.entryId}")
                    is ICounterItem -> {
                        startArr()
                        str(n.srcRef)
                    }
                    is ICounterItemEnd -> {
                        endArr()
                    }
                    is ICounterItemDup -> {
                        obj {
                            k("DUP").str((n as ICounterItemDup).first.srcRef)
                        }
                    }
                }
                n = n.next
            }
        }
        return o
    }

    /**
     * conf must be the same instance, not merely equal. hashCode leaves conf out, which stays
     * consistent because equal chains share it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CounterChain
        if (srcRef != other.srcRef) return false
        if (chainId != other.chainId) return false
        if (conf !== other.conf) return false
        return true
    }

    override fun hashCode(): Int {
        var result = srcRef.hashCode()
        result = 31 * result + chainId.hashCode()
        return result
    }
}
