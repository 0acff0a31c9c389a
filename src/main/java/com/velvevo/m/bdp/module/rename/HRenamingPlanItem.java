/*
 * Renaming plan for one item: it maps the item's old URI or id to the new one and hands anything
 * else to an optional chained plan, so several single-item plans can be linked into one.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.fw.log.LogMgr;

public class HRenamingPlanItem extends HRenamingPlan {
  protected String fOldUri = null, fOldId = null;
  protected String fNewUri = null, fNewId = null;
  protected IHRenamingPlan fChainedRenamingPlan = null;
  
  public HRenamingPlanItem(String pOldUri, String pOldId, String pNewUri, String pNewId) {
    this(pOldUri, pOldId, pNewUri, pNewId, null);
  }
  
  public HRenamingPlanItem(String pOldUri, String pOldId, String pNewUri, String pNewId, IHRenamingPlan pChainedRenamingPlan) {
    fOldUri = pOldUri;
    fOldId = pOldId;
    fNewUri = pNewUri;
    fNewId = pNewId;
    fChainedRenamingPlan = pChainedRenamingPlan;
  }
  
  public String getNewRefUri(String pRef) {
    try {
      if (pRef==null || pRef.length() == 0)
        return "";
      // An id reference matches only the old id and becomes the new id, or the new URI when no new
      // id was given; a URI reference must equal the old URI exactly.
      if (SrcFeatureIds.isSrcId(pRef)) {
        if (fOldId != null && pRef.equals(fOldId)) { // C'est le bon id
          if (fNewId != null)
            return fNewId; // Et on a le nouveau ID
          return fNewUri; // Et on n'a pas de nouveau ID
        }
      } else {
        if (pRef.equals(fOldUri))
          return fNewUri;
      }
    } catch (Exception ex) {
      LogMgr.publishException(ex);
    }
    // Unmatched references and failed lookups fall through to the chain; with no chain, the
    // reference is returned unchanged.
    return fChainedRenamingPlan != null ? fChainedRenamingPlan.getNewRefUri(pRef) : pRef;
  }
  
  public boolean isInPlan(String pUri) {
    if (pUri == null)
      return false;
    // Unlike getNewRefUri, membership also covers every URI under the old one.
    if (SrcFeatureUris.isAncestorOrSameUri(fOldUri, pUri))
      return true;
    return fChainedRenamingPlan != null ? fChainedRenamingPlan.isInPlan(pUri) : false;
  }
  
}
