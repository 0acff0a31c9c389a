/*
 * Contract for rewriting references during a rename: map an old reference to its new form and tell
 * whether a URI is covered. The move, id-change and workspace queries default to false or null.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;

public interface IHRenamingPlan {

  public String getNewRefUri(String pOldSrcRef);
  
  public void setCurrentContext(ISrcNode pOldSrc, ISrcNode pNewSrc);
  
  public boolean isInPlan(String pUri);
  
  public default boolean isMove() {
    return false;
  }
  
  public boolean addUriDone(String pUri);
  
  default boolean isShouldChangeIds() {
    return false;
  }
  
  default IHWorkspace getWspContext() {
    return null;
  }
}
