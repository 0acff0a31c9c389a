package com.velvevo.m.bdp.module.rename;

/**
 * Objet permettant de renseigner le changement d'espace
 */
public class HRenamingPlanSpace extends HRenamingPlan {

  protected String fOldSpace = null;
  protected String fNewSpace = null;

  /**
   * A chaque demande, renvoie les nouveaux espaces si l'ancien espace est l'ancien espace ou est sous l'ancien espace.
   */
  public HRenamingPlanSpace(String pOldSpace, String pNewSpace) {
    super();
    fOldSpace = pOldSpace;
    fNewSpace = pNewSpace;
  }

  public String hGetNewCode(String pOldSpace, String pOldCode) {
    return pOldCode;
  }

  /**
   * Prefix match bounded by '/'. With "/a" renamed "/x", "/a" gives "/x", "/a/b" gives "/x/b", and
   * "/ab" stays as it is. Null stays null.
   */
  public String hGetNewSpace(String pOldSpace, String pOldCode) {
    if(pOldSpace == null) return pOldSpace;
    if(pOldSpace.startsWith(fOldSpace)) {
      if(pOldSpace.length() == fOldSpace.length()) {
        return fNewSpace;
      } else if(pOldSpace.charAt(fOldSpace.length()) == '/') {
        return fNewSpace.concat(pOldSpace.substring(fOldSpace.length()));
      }
    }
    return pOldSpace;
  }

}
