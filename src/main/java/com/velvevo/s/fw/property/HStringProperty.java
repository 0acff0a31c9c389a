/*
 * Keeps a String per level as a linked chain from the highest level down to the lowest. The
 * string-list loader reads from it through hGetValue with an exact level and writes to it via
 * hUpdate, so a missing level surfaces as XPropertyNotFoundException.
 */
package com.velvevo.s.fw.property;

public final class HStringProperty {

  private String fValue = null;
  private int fLevel = 0;
  private HStringProperty fDefault = null;

  public HStringProperty() {
  }

  public HStringProperty(String pValue, int pLevel) {
    fValue = pValue;
    fLevel = pLevel;
  }

  public static String hGetValue(HStringProperty pProperty) throws XPropertyNotFoundException {
    String val = null;
    if (pProperty == null) throw new XPropertyNotFoundException();
    // Without a level, this returns the head, which holds the most recent highest-level value.
    val = pProperty.fValue;
    return val;
  }

  public static String hGetValue(HStringProperty pProperty, int pLevel) throws XPropertyNotFoundException {
    String val = null;
    if (pProperty == null) throw new XPropertyNotFoundException();

    // Non-negative levels need an exact node, so reading level 0 from a chain 3 -> 1 throws.
    if (pLevel < 0) val = pProperty.fValue;
    else val = pProperty.xGetValue(pLevel);
    return val;
  }

  public static int[] hListAllLevels(HStringProperty pProperty) {
    int[] levels = null;
    HStringProperty cursor = null;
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
   * The returned chain may be a new head node, so callers must keep the result.
   */
  public static HStringProperty hUpdate(HStringProperty pProperty, String pValue, int pLevel) {
    HStringProperty array = pProperty;
    if (pProperty == null) array = new HStringProperty(pValue, pLevel);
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

  public String xGetValue(int pLevel) throws XPropertyNotFoundException {
    String val = null;
    // An equal level ends the search here. A null String stored at that level is returned as null,
    // not treated as missing.
    if (pLevel == fLevel) val = fValue;
    else {
      if (pLevel < fLevel && fDefault != null) val = fDefault.xGetValue(pLevel);
      else throw new XPropertyNotFoundException();
    }
    return val;
  }

  public HStringProperty xUpdate(String pValue, int pLevel) {
    // Si on a le même niveau
    HStringProperty array = this;
    // Replacing the head's value creates a new node that shares the old tail, so the old head
    // object keeps its former value.
    if (pLevel == fLevel) {
      array = new HStringProperty(pValue, pLevel);
      array.fDefault = fDefault;
    }
    else {
      // On doit progresser dans les niveaux, voire en créer un nouveau.
      if (pLevel > fLevel) {
        array = new HStringProperty(pValue, pLevel);
        array.fDefault = this;
      }
      else {
        // A level lower than every node is appended at the end, e.g. 3 -> 1 updated at 0 becomes 3
        // -> 1 -> 0.
        if (fDefault == null) fDefault = new HStringProperty(pValue, pLevel);
        else fDefault = fDefault.xUpdate(pValue, pLevel);
      }
    }
    return array;
  }
}
