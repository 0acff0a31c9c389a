/*
 * Plain item node; duplicates stays null until a CounterItemDup registers itself.
 */
package eu.velvevo.wsp.wspsvc.counter

class CounterItem(
    override val srcRef:String,
    override val srcUri:String
): ICounterItem {
    override var next: ICounterNode? = null
    override var duplicates: MutableSet<ICounterItemDup>? = null
}
