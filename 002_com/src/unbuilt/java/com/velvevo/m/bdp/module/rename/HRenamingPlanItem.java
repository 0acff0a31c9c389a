/*
 * Maps one old URI to a new URI or id when rewriting references, and hands anything it does not
 * match to an optional chained plan, so items can be linked into a list. A reference may be a
 * plain URI or a source id, with or without a fragment. Ids are turned back into URIs through the
 * resolver before comparing. Matching in getNewRefUri is exact, while isInPlan also accepts
 * descendants of the old URI.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.fw.log.LogMgr;

import org.jetbrains.annotations.Nullable;

public class HRenamingPlanItem extends HRenamingPlan{
  
  protected String fOldUri = null;
  protected IFindUriByIdAspect fIdResolver = null;
  protected String fNewUri = null;
  protected String fNewId = null;
  protected boolean fIsMove;
  /**
   * Next plan consulted when this item does not match or fails; null ends the chain.
   */
  protected IHRenamingPlan fChainedRenamingPlan = null;
  
  public HRenamingPlanItem(String pOldUri, @Nullable IFindUriByIdAspect pIdResolver, String pNewUri, String pNewId){
    this(pOldUri, pIdResolver, pNewUri, pNewId, null);
  }
  
  public HRenamingPlanItem(String pOldUri, @Nullable IFindUriByIdAspect pIdResolver, String pNewUri, String pNewId, IHRenamingPlan pChainedRenamingPlan){
    fOldUri = pOldUri;
    fIdResolver = pIdResolver;
    fNewUri = pNewUri;
    fNewId = pNewId;
    fChainedRenamingPlan = pChainedRenamingPlan;
  }

  public void setIsMove(boolean pMove){
    fIsMove = pMove;
  }

  @Override
  public boolean isMove(){
    return fIsMove;
  }
  
  @Override
  public String getNewRefUri(String pOldRefUri){
    try{
      if((pOldRefUri == null) || pOldRefUri.isEmpty()){
        return "";
      }
      String vFrag;
      if(SrcFeaturePaths.hasFragment(pOldRefUri)){
        vFrag = SrcFeaturePaths.extractFragment(pOldRefUri);
        String vOldRefUri = SrcFeaturePaths.extractPathWithoutFragment(pOldRefUri,vFrag);
        // Without a resolver, an id-like path is compared below as a plain URI. An id that
        // resolves to the old URI becomes the new id when one is given, else the new URI, and
        // keeps its fragment.
        if((fIdResolver != null) && (SrcFeatureIds.isSrcId(vOldRefUri))){
          if(fIdResolver.findUriById(vOldRefUri).equals(fOldUri)){
            return SrcFeaturePaths.appendFragment(fNewId != null ? fNewId : fNewUri, vFrag);
          }
        }else if(vOldRefUri.equals(fOldUri)){
          return SrcFeaturePaths.appendFragment(fNewUri, vFrag);
        }
      }else if((fIdResolver != null) && (SrcFeatureIds.isSrcId(pOldRefUri))){
        if(fIdResolver.findUriById(pOldRefUri).equals(fOldUri)){
          return fNewId != null ? fNewId : fNewUri;
        }
      }else if(pOldRefUri.equals(fOldUri)){
        return fNewUri;
      }
    }catch(Exception e){
      LogMgr.publishException(e);
    }
    return fChainedRenamingPlan != null ? fChainedRenamingPlan.getNewRefUri(pOldRefUri) : pOldRefUri;
  }
  
  @Override
  public boolean isInPlan(String pUri){
    if(pUri == null){
      return false;
    }
    if(SrcFeatureUris.isAncestorOrSameUri(fOldUri, pUri)){
      return true;
    }
    return fChainedRenamingPlan != null ? fChainedRenamingPlan.isInPlan(pUri) : false;
  }
  
  public void setChainedRenamingPlan(IHRenamingPlan pChainedRenamingPlan){
    fChainedRenamingPlan = pChainedRenamingPlan;
  }

}
