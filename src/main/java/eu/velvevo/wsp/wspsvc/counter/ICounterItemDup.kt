/*
 * Chain node marking a repeat of the item given by first.
 */
package eu.velvevo.wsp.wspsvc.counter

interface ICounterItemDup: ICounterNode {
    val first: ICounterItem
}
