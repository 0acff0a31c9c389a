/*
 * Rewrites text content by regex substitution in the target node and each node its URI filter
 * selects; the class itself is the map from pattern to replacement.
 */
package com.velvevo.m.bdp.facet.skinresolver

import com.velvevo.m.bdp.facet.IFacetCache
import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.streams.SrcFeatureStreams
import com.velvevo.src.helpers.walkers.SrcFilterNodeRegExpUri
import com.velvevo.src.helpers.walkers.SrcIteratorNode
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.wsp.item.IWspSrc
import java.io.ByteArrayInputStream
import java.util.HashMap
import java.util.regex.Pattern

class ReplaceStrSRAction(val selector: Pattern?) : HashMap<Pattern, String>(), ISRAction {

    override fun execute(pTo: ISrcNode, pSrcItem: IWspSrc, pIdSubItem: String?, pFacetCache: IFacetCache) {
        val vIt = SrcIteratorNode(pTo, SrcFilterNodeRegExpUri(selector, true, true))
        // The target node itself is processed before any node returned by the iterator.
        var vCurrent: ISrcNode? = pTo
        do {
            // 1: content exists
            if (vCurrent!!.contentStatus == 1) {
                try {
                    // The whole content is decoded as UTF-8 into one string, sized from
                    // contentSize.
                    var vStr = SrcFeatureStreams.getAsCharBuffer(
                        vCurrent as ISrcContent,
                        "UTF-8",
                        vCurrent.contentSize.toInt()
                    ).toString()
                    // Each pattern runs on the previous pattern's output, in HashMap iteration
                    // order rather than insertion order.
                    forEach { k, v ->
                        vStr = k.matcher(vStr).replaceAll(v)
                    }
                    SrcFeatureStreams.writeFrom(vCurrent as ISrcContent, ByteArrayInputStream(vStr.toByteArray(Charsets.UTF_8)))
                } catch (e: Exception) {
                    // Any read, replace or write failure is rethrown with the node URI.
                    throw LogMgr.addMessage(e, "Unable to replaceStr in '%s'", null, vCurrent!!.getSrcUri())
                }
            }
            vCurrent = vIt.nextNode()
        } while (vCurrent != null)
    }
}
