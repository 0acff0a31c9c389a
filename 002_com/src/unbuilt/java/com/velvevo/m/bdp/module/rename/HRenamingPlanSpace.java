/*
 * Rewrites references when a whole subtree moves. Any reference at or below the old source root
 * has that root prefix swapped for the new root, keeping the rest of the path and any fragment.
 * References written as ids are resolved against the old tree, and after rewriting they are turned
 * back into ids from the new tree.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;

public class HRenamingPlanSpace extends HRenamingPlan {
  protected boolean fIsMove;
  protected ISrcNode fOldSrc = null;
  protected ISrcNode fNewSrc = null;
  
  public HRenamingPlanSpace(ISrcNode pOldSrc, ISrcNode pNewSrc) {
    fOldSrc = pOldSrc;
    fNewSrc = pNewSrc;
  }

  @Override
  public String getNewRefUri(String pOldSrcRef) {
    try {
      // Est-ce vraiment une ref ?
      if (pOldSrcRef == null || pOldSrcRef.isEmpty())
        return "";
      // Isoler le fragment éventuel
      String vFrag = SrcFeaturePaths.extractFragment(pOldSrcRef);
      String vOldSrcRef = vFrag != null ? SrcFeaturePaths.extractPathWithoutFragment(pOldSrcRef, vFrag) : pOldSrcRef;
      // assurer que l'on travail sur un uri
      boolean vRefById = SrcFeatureIds.isSrcId(vOldSrcRef);
      String vOldRefUri = vRefById ? SrcFeatureIds.findUriById(fOldSrc, vOldSrcRef):vOldSrcRef;
      // An id that resolves to nothing is returned untouched, as are references outside the old
      // root and any that throw.
      if (vOldRefUri == null) // ref node n'existe pas !
        return pOldSrcRef;
      // Couper la source par haut
      if (SrcFeatureUris.isAncestorOrSameUri(fOldSrc.getSrcUri(), vOldRefUri)) {
        StringBuilder vBuf = PoolBuffers.popStringBuilder();
        vBuf.append(fNewSrc.getSrcUri());
        // Copies the part of the old URI that follows the old root: old root /a, new root /b and
        // ref /a/c/d give /b/c/d.
        vBuf.append(vOldRefUri, fOldSrc.getSrcUri().length(), vOldRefUri.length());
        String vNewUri = PoolBuffers.getStringAndFreeStringBuilder(vBuf);
        // Repasser par un id si la ref était par id
        if(vRefById) {
          String vNewId = SrcFeatureIds.getOrCreateSrcId( fNewSrc.findNodeByUri(vNewUri));
          // If the new node yields no id, the rewritten URI is kept.
          if (vNewId != null) {
            vNewUri = vNewId;
          }
        }
        return vFrag != null ? SrcFeaturePaths.appendFragment(vNewUri, vFrag) : vNewUri;
      }
      return pOldSrcRef;
    } catch (Exception e) {
      LogMgr.publishException(e);
      return pOldSrcRef;
    }
  }

  public HRenamingPlanSpace setIsMove(boolean pMove){
    fIsMove = pMove;
    return this;
	}
	@Override
	public boolean isMove(){
	  return fIsMove;
	}
	
  @Override
  public boolean isInPlan(String pUri) {
    return SrcFeatureUris.isAncestorOrSameUri(fOldSrc.getSrcUri(), pUri);
  }

}
