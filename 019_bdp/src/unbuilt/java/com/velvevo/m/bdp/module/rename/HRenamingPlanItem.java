package com.velvevo.m.bdp.module.rename;

/**
 * Objet permettant de renseigner le changement d'item
 */
public class HRenamingPlanItem extends HRenamingPlan {

  protected String fOldSpace = null;
  protected String fOldCode = null;
  protected String fNewSpace = null;
  protected String fNewCode = null;
  
  /**
   * A chaque demande, renvoie les nouveaux code/espace si il matche pOldSpace/pOldCode. Sinon renvoie les valeurs non modifiées.
   */
  public HRenamingPlanItem(String pOldSpace, String pOldCode, String pNewSpace, String pNewCode) {
    super();
    fOldSpace = pOldSpace;
    fOldCode = pOldCode;
    fNewSpace = pNewSpace;
    fNewCode = pNewCode;
  }
  
  /**
   * New values are returned only when both the old space and the old code equal the planned ones.
   * Every other item passes through unchanged.
   */
  @Override
  public String hGetNewCode(String pOldSpace, String pOldCode) {
    return (pOldSpace.equals(fOldSpace) && fOldCode.equals(pOldCode)) ? fNewCode : pOldCode;
  }

  @Override
  public String hGetNewSpace(String pOldSpace, String pOldCode) {
    return (pOldSpace.equals(fOldSpace) && fOldCode.equals(pOldCode)) ? fNewSpace : pOldSpace;
  }

}
