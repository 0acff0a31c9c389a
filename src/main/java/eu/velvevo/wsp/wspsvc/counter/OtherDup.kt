/*
 * Holds a dup node together with a preceding node and prevNum.
 */
package eu.velvevo.wsp.wspsvc.counter

class OtherDup(
    val dup:ICounterItemDup,
    val prev:ICounterNode,
    val prevNum:Int
)
