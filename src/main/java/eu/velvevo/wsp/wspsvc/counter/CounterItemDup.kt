/*
 * Duplicate marker; construction adds it to first's duplicates, creating the set if null.
 */
package eu.velvevo.wsp.wspsvc.counter

class CounterItemDup(override val first: ICounterItem): ICounterItemDup {

    init{
        (first.duplicates ?: HashSet<ICounterItemDup>().also{first.duplicates = it}).add(this)
    }

    override var next: ICounterNode? = null


}
