/*
 * Deletes the source node found at a configured path below a target node, unless the lookup yields
 * nothing or content marked absent.
 */
package com.velvevo.m.bdp.facet.skinresolver

import com.velvevo.m.bdp.facet.IFacetCache
import com.velvevo.src.ISrcNode
import com.velvevo.src.helpers.util.SrcNodeNull
import eu.velvevo.wsp.item.IWspSrc

class RemoveSRAction(val path: String) : ISRAction {

    override fun execute(pTo: ISrcNode, pSrcItem: IWspSrc, pIdSubItem: String?, pFacetCache: IFacetCache) {
        // Paths are resolved from the root, so "a/b" becomes "/a/b".
        val vRemove: ISrcNode = pTo.findNodeByUri(if (path.startsWith("/")) path else "/$path");
        // -1: content not found
        if (vRemove !is SrcNodeNull && vRemove.contentStatus != -1) {
            vRemove.removeSrc()
        }
    }
}
