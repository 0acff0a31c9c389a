package com.velvevo.m.bdp.facet.skinresolver

import com.velvevo.m.bdp.facet.IFacetCache
import com.velvevo.src.ISrcNode
import eu.velvevo.wsp.item.IWspSrc

/**
 * Action du résolveur de skin : retouche l'arbre de sources [pTo] (la skin en cours de
 * construction) pour l'item source [pSrcItem] et, s'il est donné, son sous-item [pIdSubItem].
 */
fun interface ISRAction {

  /**
   * pIdSubItem is null when the action works on the source item as a whole.
   */
  fun execute(pTo: ISrcNode, pSrcItem: IWspSrc, pIdSubItem: String?, pFacetCache: IFacetCache)
}
