/*
 * Entry node with a writable number, linked onward through next.
 */
package eu.velvevo.wsp.wspsvc.counter

class CounterEntry(
    override val entryId:String,
    override var number:Int
): ICounterEntry {
    override var next: ICounterNode? = null
}
