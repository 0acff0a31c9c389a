/*
 * Renaming plan for a whole subtree: any reference under the old source's URI is moved under the
 * new source's URI by swapping the prefix. Ids are resolved to URIs through the old tree and
 * turned back into ids in the new tree.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;

public class HRenamingPlanSpace extends HRenamingPlan {
  
  protected ISrcNode fOldSrc = null;
  protected ISrcNode fNewSrc = null;
  
  public HRenamingPlanSpace(ISrcNode pOldSrc, ISrcNode pNewSrc) {
    fOldSrc = pOldSrc;
    fNewSrc = pNewSrc;
  }
  
  @Override
  public String getNewRefUri(String pRef) {
    try {
      if (pRef == null || pRef.length() == 0)
        return "";
      boolean vIsId = SrcFeatureIds.isSrcId(pRef);
      String vUri;
      if (vIsId) {
        // An id with no URI under the old source gives null, and the reference is then returned
        // unchanged.
        vUri = SrcFeatureIds.findUriById(fOldSrc, pRef);
      } else
        vUri = pRef;
      if (vUri != null && SrcFeatureUris.isAncestorOrSameUri(fOldSrc.getSrcUri(), vUri)) {
        StringBuilder vB = PoolBuffers.popStringBuilder();
        vB.append(fNewSrc.getSrcUri());
        // Keeps the part after the old prefix: with old root /a and new root /b, /a/x/y becomes
        // /b/x/y.
        vB.append(vUri, fOldSrc.getSrcUri().length(), vUri.length());
        vUri = PoolBuffers.getStringAndFreeStringBuilder(vB);
        if (!vIsId)
          return vUri;
        else {
          ISrcNode vNewNode = fNewSrc.findNodeByUri(vUri); 
          // For an id reference, the id of the node found at the new URI is returned, and a null
          // id falls back to the new URI.
          String vNewId = SrcFeatureIds.getOrCreateSrcId(vNewNode);
          if (vNewId == null)
            return vUri; // Et on n'a pas de nouveau ID
          else
            return vNewId;
        }
      }
    } catch (Exception ex) {
      LogMgr.publishException(ex);
    }
    // Failures are logged, and the reference is left unchanged.
    return pRef;
  }
  
  @Override
  public boolean isInPlan(String pUri) {
    return SrcFeatureUris.isAncestorOrSameUri(fOldSrc.getSrcUri(), pUri);
  }
  
}
