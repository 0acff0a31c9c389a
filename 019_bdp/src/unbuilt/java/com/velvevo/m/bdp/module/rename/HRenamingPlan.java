/*
 * Base renaming plan that keeps the current item's old space and code, set by hSetCurrentItem, and
 * resolves new values through the subclass methods hGetNewSpace and hGetNewCode.
 */
package com.velvevo.m.bdp.module.rename;

public abstract class HRenamingPlan implements IHRenamingPlan {

  protected String fOldSpaceCurItem = null;
  protected String fOldCodeCurItem = null;
  protected String fNewSpaceCurItem = null;

  public String hGetNewCodeCurrentItem() {
    return hGetNewCode(fOldSpaceCurItem, fOldCodeCurItem);
  }
  public String hGetNewSpaceCurrentItem() {
    return fNewSpaceCurItem;
  }
  public String hGetOldCodeCurrentItem() {
    return fOldCodeCurItem;
  }

  public String hGetOldSpaceCurrentItem() {
    return fOldSpaceCurItem;
  }

  public void hSetCurrentItem(String pOldSpace, String pOldCode) {
    fOldSpaceCurItem = pOldSpace;
    fOldCodeCurItem = pOldCode;
    // The new space is computed once here and cached, so hSetCurrentItem must be called before
    // hGetNewSpaceWithDefault.
    fNewSpaceCurItem = hGetNewSpace(fOldSpaceCurItem, fOldCodeCurItem);
  }

  public String hGetNewSpaceWithDefault(String pOldSpace, String pOldCode) {
    if(pOldSpace == null || pOldSpace.length() == 0) {
      pOldSpace = fOldSpaceCurItem;
    }
    String vNewSpace = hGetNewSpace(pOldSpace, pOldCode);
    // A new space equal to the current item's new space gives "", e.g. when both map to the same
    // space, so no explicit space is needed.
    if(vNewSpace != null && vNewSpace.equals(fNewSpaceCurItem)) {
      return "";
    }
    return vNewSpace;
  }

  public String hGetNewCodeWithDefault(String pOldSpace, String pOldCode) {
    if(pOldSpace == null || pOldSpace.length() == 0) {
      pOldSpace = fOldSpaceCurItem;
    }
    return hGetNewCode(pOldSpace, pOldCode);
  }

}
