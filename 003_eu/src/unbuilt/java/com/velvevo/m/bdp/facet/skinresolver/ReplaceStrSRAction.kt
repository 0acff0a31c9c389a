/*
 * Rewrites the text of source nodes by applying every regex-to-replacement pair held in this map.
 * The walk covers pTo and then each node from an iterator filtered by the selector URI pattern. A
 * node whose contentStatus equals 1 is read as UTF-8, transformed and written back, and any
 * failure is rethrown wrapped with the node URI.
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
    var n: ISrcNode?
    val it = SrcIteratorNode(pTo, SrcFilterNodeRegExpUri(selector, true))
    // pTo is handled before the iterator is asked for anything, so it is processed without being
    // tested against the selector.
    n = pTo
    do {
      if (n!!.contentStatus == 1) {
        try {
          val c = n as ISrcContent
          var srcString = SrcFeatureStreams.getAsCharBuffer(c, "UTF-8", c.contentSize.toInt()).toString()
          // Each pattern runs on the output of the previous one, in HashMap iteration order, which
          // is not defined.
          forEach { (key, value) -> srcString = key.matcher(srcString).replaceAll(value) }
          SrcFeatureStreams.writeFrom(c, ByteArrayInputStream(srcString.toByteArray(Charsets.UTF_8)))
        } catch (ex: Exception) {
          throw LogMgr.addMessage(ex, "Unable to replaceStr in '%s'", null, n!!.srcUri)
        }
      }
      n = it.nextNode()
    } while (n != null)
  }
}
