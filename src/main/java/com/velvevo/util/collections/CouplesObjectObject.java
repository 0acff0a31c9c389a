package com.velvevo.util.collections;

/**
 * Liste de couples (cle, valeur), triee par cle (ordre naturel des cles). Une meme cle peut porter
 * plusieurs valeurs, rangees cote a cote. Meme organisation que
 * eu.velvevo.fw.util.collections.CouplesIntObject, pour des cles objets. Non synchronisee.
 */
public class CouplesObjectObject<K extends Comparable<? super K>, V> {

  /**
   * Tableaux paralleles : le couple i est (fKeys[i], fValues[i]). Seuls les indices inferieurs a
   * fNbElem sont utilises, et leurs cles sont croissantes.
   */
  protected Object[] fKeys = null;

  protected Object[] fValues = null;

  /**
   * The number of couples in use.
   */
  protected int fNbElem = 0;

  public CouplesObjectObject(int pCapa) {
    // The capacity is at least 1, so the doubling in xAdd always grows the arrays (0 * 2 would
    // stay 0).
    fKeys = new Object[Math.max(pCapa, 1)];
    fValues = new Object[fKeys.length];
  }

  /**
   * Ajoute le couple sauf si la cle porte deja cette valeur (identite ou equals).
   *
   * @return false si le couple existait deja.
   */
  public boolean addCoupleIfNotExist(K pKey, V pValue) {
    int vFirst = xFirstIndexOfKey(pKey);
    if (vFirst >= 0) {
      // Couples of one key are contiguous, so the scan stops at the first different key.
      for (int k = vFirst; k < fNbElem && xKeyAt(k).compareTo(pKey) == 0; k++) {
        if (xSameValue(fValues[k], pValue)) {
          return false;
        }
      }
    }
    // A new couple goes before the existing couples of its key, so getValuesByKey lists the latest
    // added value first.
    xAdd(xFindIndexInsert(pKey), pKey, pValue);
    return true;
  }

  /**
   * Retire tous les couples de cette cle qui portent cette valeur.
   *
   * @return le nombre de couples retires.
   */
  public int removeByKeyAndValue(K pKey, V pValue) {
    int vRemoved = 0;
    int k = xFirstIndexOfKey(pKey);
    if (k < 0) {
      return 0;
    }
    // k is not advanced after a removal, because the next couple has moved into k.
    while (k < fNbElem && xKeyAt(k).compareTo(pKey) == 0) {
      if (xSameValue(fValues[k], pValue)) {
        // Le couple suivant prend la place de k.
        int vNbAfter = fNbElem - k - 1;
        if (vNbAfter > 0) {
          System.arraycopy(fKeys, k + 1, fKeys, k, vNbAfter);
          System.arraycopy(fValues, k + 1, fValues, k, vNbAfter);
        }
        fNbElem--;
        // Freed slots are nulled so that removed objects are no longer reachable from the arrays.
        fKeys[fNbElem] = null;
        fValues[fNbElem] = null;
        vRemoved++;
      } else {
        k++;
      }
    }
    return vRemoved;
  }

  /**
   * @return une copie des valeurs de la cle, dans leur ordre de rangement, ou null si la cle est
   *         absente.
   */
  public Object[] getValuesByKey(K pKey) {
    int vFirst = xFirstIndexOfKey(pKey);
    if (vFirst < 0) {
      return null;
    }
    int vEnd = vFirst + 1;
    while (vEnd < fNbElem && xKeyAt(vEnd).compareTo(pKey) == 0) {
      vEnd++;
    }
    Object[] vResult = new Object[vEnd - vFirst];
    System.arraycopy(fValues, vFirst, vResult, 0, vResult.length);
    return vResult;
  }

  /**
   * @return l'indice du premier couple de cette cle, ou -1.
   */
  protected int xFirstIndexOfKey(K pKey) {
    int vIdx = xFindIndexInsert(pKey);
    // vIdx equals fNbElem when every key is smaller than pKey.
    if (vIdx >= fNbElem || xKeyAt(vIdx).compareTo(pKey) != 0) {
      return -1;
    }
    return vIdx;
  }

  /**
   * Recherche dichotomique du premier indice dont la cle n'est pas inferieure a pKey.
   */
  protected int xFindIndexInsert(K pKey) {
    int vLow = 0;
    int vHigh = fNbElem;
    while (vLow < vHigh) {
      // The unsigned shift keeps the midpoint right even if vLow + vHigh overflows int.
      int vMid = (vLow + vHigh) >>> 1;
      if (xKeyAt(vMid).compareTo(pKey) < 0) {
        vLow = vMid + 1;
      } else {
        vHigh = vMid;
      }
    }
    return vLow;
  }

  protected void xAdd(int pIndex, K pKey, V pValue) {
    // When the arrays are full, the capacity doubles, e.g. 4 to 8.
    if (fNbElem == fKeys.length) {
      Object[] vKeys = new Object[fKeys.length * 2];
      Object[] vValues = new Object[vKeys.length];
      System.arraycopy(fKeys, 0, vKeys, 0, fNbElem);
      System.arraycopy(fValues, 0, vValues, 0, fNbElem);
      fKeys = vKeys;
      fValues = vValues;
    }
    int vNbAfter = fNbElem - pIndex;
    if (vNbAfter > 0) {
      System.arraycopy(fKeys, pIndex, fKeys, pIndex + 1, vNbAfter);
      System.arraycopy(fValues, pIndex, fValues, pIndex + 1, vNbAfter);
    }
    fKeys[pIndex] = pKey;
    fValues[pIndex] = pValue;
    fNbElem++;
  }

  @SuppressWarnings("unchecked")
  protected K xKeyAt(int pIndex) {
    return (K) fKeys[pIndex];
  }

  protected static boolean xSameValue(Object pStored, Object pValue) {
    // Identity is tested first, so a null value matches only a stored null.
    return pStored == pValue || (pStored != null && pStored.equals(pValue));
  }
}
