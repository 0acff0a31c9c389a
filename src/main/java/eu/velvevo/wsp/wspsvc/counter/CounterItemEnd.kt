/*
 * End marker closing the nested span opened by its start item.
 */
package eu.velvevo.wsp.wspsvc.counter

class CounterItemEnd(override val start: ICounterItem): ICounterItemEnd {
    override var next: ICounterNode? = null
}
