package eu.velvevo.wsp.wspsvc.counter

/**
 * An item opening a nested range in the chain list.
 */
interface ICounterItem: ICounterNode {
    val srcRef: String
    val srcUri: String
    /**null si pas de dup, version lazy sinon*/
    var duplicates: MutableSet<ICounterItemDup>?
}
