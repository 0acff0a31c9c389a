/*
 * Holds several renamings as parallel lists, where index i pairs an old root URI with its new
 * node, and rewrites references in the same way for each. The first entry, in insertion order,
 * whose old root is at or above the referenced URI decides the result. References not covered by
 * any entry may still be turned into ids when a resolver for the new content is set or target ids
 * are wanted. isInPlan checks the same old roots without rewriting.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HRenamingPlanSet extends HRenamingPlan {
  protected boolean fIsMove;
  /**
   * Kept the same length as fNewSrcs by addRenamingEntry; both lists are indexed together.
   */
  protected List<String> fOldSrcUris = new ArrayList<>();
  protected List<ISrcNode> fNewSrcs = new ArrayList<>();
  protected ISrcServer fOldIdResolver;
  /**
   * When true, rewritten references are given as ids of the target nodes rather than URIs.
   */
  protected boolean fTargetIdAware;
  protected ISrcServer fNewIdResolver;

  public HRenamingPlanSet() {
    this(null, false, null);
  }

  public HRenamingPlanSet(ISrcServer pOldIdResolver, boolean pTargetIdAware, ISrcServer pNewIdResolver) {
    fOldIdResolver = pOldIdResolver;
    fTargetIdAware = pTargetIdAware;
    fNewIdResolver = pNewIdResolver;
  }

	public void setIsMove(boolean pMove) {
		fIsMove = pMove;
	}
	
  @Override
  public boolean isMove(){
	  return fIsMove;
	}

  public void addRenamingEntry(String pOldSrcUri, ISrcNode pNewSrc) {
    fOldSrcUris.add(pOldSrcUri);
    fNewSrcs.add(pNewSrc);
  }

  /**
   * Read-only view; entries are added only through addRenamingEntry.
   */
  public List<String> getOldSrcUris() {
    return Collections.unmodifiableList(fOldSrcUris);
  }

  public List<ISrcNode> getNewSrcs() {
    return Collections.unmodifiableList(fNewSrcs);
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
      String vOldRefUri = SrcFeatureIds.isSrcId(vOldSrcRef) ? SrcFeatureIds.findUriById(fOldIdResolver, vOldSrcRef) : vOldSrcRef;
      if (vOldRefUri == null) // ref node n'existe pas !
        return pOldSrcRef;
      // est-ce que la ref node existe dans la plan de renommage ?
      for (int i = 0; i < fOldSrcUris.size(); i++) {
        String vOldSrcUri = fOldSrcUris.get(i);
        if (SrcFeatureUris.isAncestorOrSameUri(vOldSrcUri, vOldRefUri)) {
          // Certainement sur le point d'être renommée
          ISrcNode vNewSrc = fNewSrcs.get(i);
          String vNewUri = vNewSrc.getSrcUri();
          // Only a ref strictly below the old root needs its suffix copied: entry /a to node /x
          // turns ref /a/b/c into /x/b/c, while ref /a maps straight to /x.
          if (vOldSrcUri.length() < vOldRefUri.length()) {
            StringBuilder vBuf = PoolBuffers.popStringBuilder();
            vBuf.append(vNewSrc.getSrcUri());
            vBuf.append(vOldRefUri, vOldSrcUri.length(), vOldRefUri.length());
            vNewUri = PoolBuffers.getStringAndFreeStringBuilder(vBuf);
          }
          if (fTargetIdAware) {
            if (vNewUri != vNewSrc.getSrcUri()) {
              vNewSrc = vNewSrc.findNodeByUri(vNewUri);
            }
            // Falls back to the URI when the target node yields no id.
            String vNewId = SrcFeatureIds.getOrCreateSrcId(vNewSrc);
            if (vNewId != null) {
              vNewUri = vNewId;
            }
          }
          return SrcFeaturePaths.appendFragment(vNewUri, vFrag);
        }
      }
      // ref node n'est pas une ref node à modifier pour l'instant
      // si nous connaisons le nouveau id de ref node, alors le changer
      if (fNewIdResolver != null) {
        String vNewId = SrcFeatureIds.getOrCreateSrcId(fNewIdResolver.findContentByUri(vOldRefUri));
        return SrcFeaturePaths.appendFragment(vNewId != null ? vNewId : vOldRefUri, vFrag);
      }
      // Otherwise a non-id reference is turned into an id through the old resolver when target ids
      // are wanted. Remaining refs are returned as given, and failures are logged and also return
      // the input.
      if (fTargetIdAware && !SrcFeaturePaths.isPathId(vOldSrcRef)) {
        String vNewId = SrcFeatureIds.getOrCreateSrcId(fOldIdResolver.findContentByUri(vOldSrcRef));
        return SrcFeaturePaths.appendFragment(vNewId != null ? vNewId : vOldRefUri, vFrag);
      }
      return pOldSrcRef;
    } catch (Exception e) {
      LogMgr.publishException(e);
      return pOldSrcRef;
    }
  }

  @Override
  public boolean isInPlan(String pUri) {
    for (int i = 0; i < fOldSrcUris.size(); i++) {
      if (SrcFeatureUris.isAncestorOrSameUri(fOldSrcUris.get(i), pUri)) {
        return true;
      }
    }
    return false;
  }

}
