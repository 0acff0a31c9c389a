/*
 * Keeps an Object per level in a chain sorted from the highest level down through fDefault. A null
 * chain stands for no value: hGetValue throws on it, hListAllLevels returns an empty array and
 * hUpdate starts a new chain. Callers must store what hUpdate returns because the head can change.
 */
package com.velvevo.s.fw.property;

public final class HObjectProperty {

  private Object fValue = null;
  private int fLevel = 0;
  private HObjectProperty fDefault = null;

  public HObjectProperty() {
  }

  public HObjectProperty(Object pValue, int pLevel) {
    fValue = pValue;
    fLevel = pLevel;
  }

  public static Object hGetValue(HObjectProperty pProperty) throws XPropertyNotFoundException {
    Object val = null;
    if (pProperty == null) throw new XPropertyNotFoundException();
    val = pProperty.fValue;
    return val;
  }

  public static Object hGetValue(HObjectProperty pProperty, int pLevel) throws XPropertyNotFoundException {
    Object val = null;
    if (pProperty == null) throw new XPropertyNotFoundException();

    // A negative pLevel skips the level search and returns the head's value.
    if (pLevel < 0) val = pProperty.fValue;
    else val = pProperty.xGetValue(pLevel);
    return val;
  }

  public static int[] hListAllLevels(HObjectProperty pProperty) {
    int[] levels = null;
    HObjectProperty cursor = null;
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

  /**
   * A null pProperty creates a one-node chain, e.g. value "x" at level 2 gives the chain "x (2)".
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
    // StringBuffer.append writes "null" for a null value, so an empty node prints as "null (0)".
    sb.append(fValue);
    sb.append(" (");
    sb.append(fLevel);
    sb.append(')');
    return sb.toString();
  }

  public Object xGetValue(int pLevel) throws XPropertyNotFoundException {
    Object val = null;
    if (pLevel == fLevel) val = fValue;
    else {
      // The search walks downward only while pLevel is below the current node's level. It throws
      // on the first node whose level is lower than the one asked for, or at the end of the chain.
      if (pLevel < fLevel && fDefault != null) val = fDefault.xGetValue(pLevel);
      else throw new XPropertyNotFoundException();
    }
    return val;
  }

  /**
   * Example: chain 2 -> 0 updated at level 1 becomes 2 -> 1 -> 0 and returns the same head, while
   * an update at level 3 returns a new node 3 above 2.
   */
  public HObjectProperty xUpdate(Object pValue, int pLevel) {
    // Si on a le même niveau
    HObjectProperty array = this;
    if (pLevel == fLevel) {
      array = new HObjectProperty(pValue, pLevel);
      array.fDefault = fDefault;
    }
    else {
      // On doit progresser dans les niveaux, voire en créer un nouveau.
      if (pLevel > fLevel) {
        array = new HObjectProperty(pValue, pLevel);
        array.fDefault = this;
      }
      else {
        // The recursion returns the new sub-head for the lower part, which is why fDefault is
        // reassigned rather than left as it was.
        if (fDefault == null) fDefault = new HObjectProperty(pValue, pLevel);
        else fDefault = fDefault.xUpdate(pValue, pLevel);
      }
    }
    return array;
  }
}
