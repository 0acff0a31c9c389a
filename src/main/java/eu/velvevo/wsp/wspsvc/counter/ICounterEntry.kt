/*
 * Chain node with a fixed entryId and a writable number.
 */
package eu.velvevo.wsp.wspsvc.counter

interface ICounterEntry: ICounterNode {
    val entryId: String
    var number: Int
}
