/*
 * Stores an int per level in a chain ordered from the highest level down, linked through fDefault.
 * Updates go through hUpdate, whose returned head replaces the caller's reference, and reads go
 * through hGetValue, which either takes the head's value or looks for an exact level.
 */
package com.velvevo.s.fw.property;

public final class HIntProperty {

  private int fValue = 0;
  private int fLevel = 0;
  private HIntProperty fDefault = null;

  /**
   * A node built this way holds value 0 at level 0.
   */
  public HIntProperty() {
  }

  public HIntProperty(int pValue, int pLevel) {
    fValue = pValue;
    fLevel = pLevel;
  }

  public static int hGetValue(HIntProperty pProperty) throws XPropertyNotFoundException {
    int val = 0;
    if (pProperty == null) throw new XPropertyNotFoundException();
    val = pProperty.fValue;
    return val;
  }

  public static int hGetValue(HIntProperty pProperty, int pLevel) throws XPropertyNotFoundException {
    int val = 0;
    if (pProperty == null) throw new XPropertyNotFoundException();

    // Any negative level reads the head, so the top level's value is returned without any search.
    if (pLevel < 0) val = pProperty.fValue;
    else val = pProperty.xGetValue(pLevel);
    return val;
  }

  /**
   * Counts the nodes first, then fills the array in chain order, so a chain 4 -> 0 yields {4, 0}.
   */
  public static int[] hListAllLevels(HIntProperty pProperty) {
    int[] levels = null;
    HIntProperty cursor = null;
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

  public static HIntProperty hUpdate(HIntProperty pProperty, int pValue, int pLevel) {
    HIntProperty array = pProperty;
    if (pProperty == null) array = new HIntProperty(pValue, pLevel);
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

  /**
   * Only an exact level match succeeds. A level above this node's, or one that falls between two
   * nodes, throws rather than returning a lower level's value.
   */
  public int xGetValue(int pLevel) throws XPropertyNotFoundException {
    int val = 0;
    if (pLevel == fLevel) val = fValue;
    else {
      if (pLevel < fLevel && fDefault != null) val = fDefault.xGetValue(pLevel);
      else throw new XPropertyNotFoundException();
    }
    return val;
  }

  /**
   * Same-level and higher-level updates build a new head and leave this node untouched. A lower
   * level is inserted into the tail, keeping the chain in descending order.
   */
  public HIntProperty xUpdate(int pValue, int pLevel) {
    // Si on a le même niveau
    HIntProperty array = this;
    if (pLevel == fLevel) {
      array = new HIntProperty(pValue, pLevel);
      array.fDefault = fDefault;
    }
    else {
      // On doit progresser dans les niveaux, voire en créer un nouveau.
      if (pLevel > fLevel) {
        array = new HIntProperty(pValue, pLevel);
        array.fDefault = this;
      }
      else {
        if (fDefault == null) fDefault = new HIntProperty(pValue, pLevel);
        else fDefault = fDefault.xUpdate(pValue, pLevel);
      }
    }
    return array;
  }
}
