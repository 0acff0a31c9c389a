/*
 * Holds a Class value per numbered level as a singly linked chain, where each node keeps one level
 * and links through fDefault to the next lower level, so the head carries the highest level. The
 * static methods accept a null chain, meaning no value. hUpdate returns the head the caller must
 * keep, because an update at or above the head's level produces a new head. Reads at a given level
 * need an exact match.
 */
package com.velvevo.s.fw.property;

public final class HClassProperty {

  private Class fValue = null;
  private int fLevel = 0;
  /**
   * This is the next node down the chain, and its level is lower than this node's when the chain
   * is built through xUpdate.
   */
  private HClassProperty fDefault = null;

  public HClassProperty() {
  }

  public HClassProperty(Class pValue, int pLevel) {
    fValue = pValue;
    fLevel = pLevel;
  }

  public static Class hGetValue(HClassProperty pProperty) throws XPropertyNotFoundException {
    Class val = null;
    if (pProperty == null) throw new XPropertyNotFoundException();
    val = pProperty.fValue;
    return val;
  }

  public static Class hGetValue(HClassProperty pProperty, int pLevel) throws XPropertyNotFoundException {
    Class val = null;
    if (pProperty == null) throw new XPropertyNotFoundException();

    // A negative level returns the head's value, which is the highest level held.
    if (pLevel < 0) val = pProperty.fValue;
    else val = pProperty.xGetValue(pLevel);
    return val;
  }

  /**
   * Levels come out head first, so in descending order, e.g. {5, 3, 1}. A null chain gives an
   * empty array.
   */
  public static int[] hListAllLevels(HClassProperty pProperty) {
    int[] levels = null;
    HClassProperty cursor = null;
    if (pProperty == null) levels = new int[0];
    else {
      int index = 0;
      // on compte d'abord le nombre de niveaux
      cursor = pProperty;
      index = 1;
      while (cursor.fDefault != null) {
        index++;
        cursor = cursor.fDefault;
      }
      // on créé le tableau
      levels = new int[index];
      // on rempli
      index = 0;
      cursor = pProperty;
      while (cursor != null) {
        levels[index++] = cursor.fLevel;
        cursor = cursor.fDefault;
      }

    } // end else
    return levels;
  }

  public static HClassProperty hUpdate(HClassProperty pProperty, Class pValue, int pLevel) {
    HClassProperty array = pProperty;
    if (pProperty == null) array = new HClassProperty(pValue, pLevel);
    else {
      array = pProperty.xUpdate(pValue, pLevel);
    }
    return array;
  }
  
  /**
   * Performs the same create-or-update step as HObjectProperty.hUpdate, applied to an
   * HObjectProperty chain.
   */
  public static HObjectProperty hUpdate(HObjectProperty pProperty, Object pValue, int pLevel) {
    HObjectProperty array = pProperty;
    if (pProperty == null) array = new HObjectProperty(pValue, pLevel);
    else {
      array = pProperty.xUpdate(pValue, pLevel);
    }
    return array;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(fValue);
    sb.append(" (");
    sb.append(fLevel);
    sb.append(')');
    return sb.toString();
  }

  public Class xGetValue(int pLevel) throws XPropertyNotFoundException {
    Class val = null;
    if (pLevel == fLevel) val = fValue;
    else {
      // There is no fallback to a lower level. With levels 5 and 1, asking for 3 moves on to level
      // 1, where 3 < 1 fails, so it throws.
      if (pLevel < fLevel && fDefault != null) val = fDefault.xGetValue(pLevel);
      else throw new XPropertyNotFoundException();
    }
    return val;
  }

  /**
   * Example: on chain 5 -> 1, level 3 gives 5 -> 3 -> 1 with 5 still the head. Level 7 gives a new
   * head, 7 -> 5 -> 1. Level 5 gives a new head node that holds the new value over the same tail.
   */
  public HClassProperty xUpdate(Class pValue, int pLevel) {
    // Si on a le même niveau
    HClassProperty array = this;
    if (pLevel == fLevel) {
      array = new HClassProperty(pValue, pLevel);
      array.fDefault = fDefault;
    }
    else {
      // On doit progresser dans les niveaux, voire en créer un nouveau.
      if (pLevel > fLevel) {
        array = new HClassProperty(pValue, pLevel);
        array.fDefault = this;
      }
      else {
        // Lower levels recurse down and relink this node's tail, so the existing chain is changed
        // in place and this node stays the head.
        if (fDefault == null) fDefault = new HClassProperty(pValue, pLevel);
        else fDefault = fDefault.xUpdate(pValue, pLevel);
      }
    }
    return array;
  }
}
