package com.velvevo.m.bdp.item;

import java.util.Comparator;

/**
 * Définition synthétique d'un item : espace de nom, code, identifiants, titre, signature et statut.
 */
public class HItemDef implements IHItemDef {
  /**
   * Orders HItemDef instances by space, then by code. Both objects need non-null fSpace and fCode.
   */
  public static Comparator sComparSpaceCode = new HComparSpaceCode();

  public HItemDef() {
  }

  public HItemDef(String aNs, String aCode) {
    fSpace = aNs;
    fCode = aCode;
  }

  public String fSpace = null;

  public String fCode = null;

  /**
   * Stays -1 unless a caller assigns it, since no constructor sets it.
   */
  public int fId = -1;

  public int fIdSs = -1;

  public String fTitle = null;

  public String fSignature = null;

  public short fStatus = -99;

  @Override
  public String toString() {
    // For example, space "a", code "b" and id 3 give "a$b(3)". A null space or code prints as
    // "null".
    return fSpace + '$' + fCode + '(' + fId + ')';
  }

  // -------------------------------------------------------------------------------------
  // ----- Comparateurs sur différents ordres
  // -------------------------------------------------------------------------------------

  /**
   * Tri alphabétique sur NsItem + CodeItem
   */
  public static class HComparSpaceCode implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
      int lResult = 0;
      // Any pair that is not two HItemDef instances compares as equal (0).
      if (o1 instanceof HItemDef && o2 instanceof HItemDef) {
        // Ordre de tri sur l'espace de nom
        lResult = ((HItemDef) o1).fSpace.compareTo(((HItemDef) o2).fSpace);
        if (lResult == 0)
          // Ordre de tri sur le code de l'item
          lResult = ((HItemDef) o1).fCode.compareTo(((HItemDef) o2).fCode);
      }
      return lResult;
    }
  }

  public final String hGetCode() {
    return fCode;
  }

  public final int hGetId() {
    return fId;
  }

  public final int hGetIdSs() {
    return fIdSs;
  }

  public final String hGetSpace() {
    return fSpace;
  }

  public final int hGetStatus() {
    return fStatus;
  }

  public final String hGetTitle() {
    return fTitle;
  }

  public final String hGetSignature() {
    return fSignature;
  }

}
