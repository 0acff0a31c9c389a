/*
 * Shared base for renaming plans: it holds the source and target currently being rewritten and the
 * set of new URIs already handled.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;

import java.util.HashSet;

public abstract class HRenamingPlan implements IHRenamingPlan {
  
  protected ISrcNode fFromSrc = null;
  protected ISrcNode fTargetSrc = null;
  protected HashSet<String> fUrisDone = null;
  
  public void setCurrentContext(ISrcNode pFromSrc, ISrcNode pTargetSrcNotNull) {
    fFromSrc = pFromSrc;
    fTargetSrc = pTargetSrcNotNull;
  }
  
  /**
   * The set is created on first use; add returns false when the URI is already present, which
   * tells the caller it was done.
   */
  public boolean addUriDone(String pNewUri) {
    if (fUrisDone == null)
      fUrisDone = new HashSet<String>();
    return fUrisDone.add(pNewUri);
  }
  
}
