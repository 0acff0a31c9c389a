/*
 * Chain node closing the span of the item given by start.
 */
package eu.velvevo.wsp.wspsvc.counter

interface ICounterItemEnd: ICounterNode {
    val start: ICounterItem
}
