/*
 * Holds the node that providers search from and an optional family filter.
 */
package eu.velvevo.wsp.service.hints

import eu.velvevo.commons.conode.ICoNode

open class HintsScope(val from: ICoNode, val families: Array<String>?) {
}
