package com.velvevo.s.fw.utils;

import java.util.HashMap;

/**
 * Associe à une clé entière une ou plusieurs valeurs, dans leur ordre d'ajout. Non synchronisée :
 * les appelants verrouillent l'instance.<br>
 * Les valeurs d'une clé sont tenues dans un tableau remplacé à chaque ajout ou retrait : un tableau
 * rendu par {@link #hGetValuesByKey(int)} n'est jamais modifié ensuite, on peut donc le parcourir
 * hors verrou, même en retirant ses valeurs de la map.
 */
public class HIntMap {

  protected HashMap<Integer, Object[]> fMap;

  public HIntMap(int pInitialCapacity) {
    // Keys are boxed as Integer. Each value array is never empty: a key disappears with its last
    // value.
    fMap = new HashMap<>(pInitialCapacity);
  }

  /**
   * Ajoute une valeur à la clé, après celles qu'elle a déjà.
   */
  public void hAdd(int pKey, Object pValue) {
    Object[] vValues = fMap.get(pKey);
    Object[] vNew;
    if (vValues == null) {
      vNew = new Object[] { pValue };
    } else {
      // A new array each time. A copy handed out earlier keeps its old content.
      vNew = new Object[vValues.length + 1];
      System.arraycopy(vValues, 0, vNew, 0, vValues.length);
      vNew[vValues.length] = pValue;
    }
    // Replaces the array instead of changing it in place. This is what lets callers walk a
    // returned array without the lock.
    fMap.put(pKey, vNew);
  }

  /**
   * @return les valeurs de la clé, ou null si elle n'en a aucune.
   */
  public Object[] hGetValuesByKey(int pKey) {
    return fMap.get(pKey);
  }

  /**
   * @return la première valeur de la clé, ou null si elle n'en a aucune.
   */
  public Object hGetValueByKey(int pKey) {
    Object[] vValues = fMap.get(pKey);
    // Index 0 is always present, because no empty array is ever stored.
    return vValues != null ? vValues[0] : null;
  }

  /**
   * Retire de la clé la première valeur égale à pValue ; la clé disparaît avec sa dernière valeur.
   */
  public void hRemoveByKeyAndValue(int pKey, Object pValue) {
    Object[] vValues = fMap.get(pKey);
    if (vValues == null) return;
    for (int i = 0; i < vValues.length; i++) {
      // null values are matched too. Only the first equal value is removed.
      if (pValue == null ? vValues[i] == null : pValue.equals(vValues[i])) {
        if (vValues.length == 1) {
          // Removing the key, rather than storing an empty array, keeps hGetValueByKey from
          // indexing an empty array.
          fMap.remove(pKey);
        } else {
          Object[] vNew = new Object[vValues.length - 1];
          System.arraycopy(vValues, 0, vNew, 0, i);
          // For [x,y,z] with i = 1: the first copy keeps [x], and the second copies 3-1-1 = 1
          // element, giving [x,z].
          System.arraycopy(vValues, i + 1, vNew, i, vValues.length - i - 1);
          fMap.put(pKey, vNew);
        }
        return;
      }
    }
  }

}
