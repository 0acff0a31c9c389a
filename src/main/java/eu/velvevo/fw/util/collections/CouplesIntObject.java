package eu.velvevo.fw.util.collections;

/**
 * Liste de couples (cle entiere, valeur), triee par cle.
 */
public class CouplesIntObject<V> {

  /**
   * Parallel arrays: entry i pairs fKeys[i] with fValues[i]. Only indices below fNbElem are in
   * use, and their keys are ascending. Equal keys may repeat and sit next to each other.
   */
  protected int[] fKeys = null;

  protected V[] fValues = null;

  protected int fNbElem = 0;

  public CouplesIntObject() {
    this(32);
  }

  public CouplesIntObject(int pCapa) {
    fKeys = new int[pCapa];
    fValues = (V[]) new Object[pCapa];
  }

  public void addCouple(int pKey, V pValue) {
    // The new couple goes before the equal key the search lands on, so values sharing a key do not
    // stay in insertion order.
    int xIdxInsert = xFindIndexInsert(pKey);
    xAdd(xIdxInsert, pKey, pValue);
  }

  public boolean addCoupleIfNotExist(int pKey, V pValue) {
    int xIdxInsert = xFindIndexInsert(pKey);
    // The search may land anywhere inside a run of equal keys, so the run is scanned forward, then
    // backward. Values match by identity or equals, so null matches null.
    for (int k = xIdxInsert; k >= 0 && k < fNbElem && fKeys[k] == pKey; k++) {
      Object xNewValue = fValues[k];
      if (xNewValue == pValue || (xNewValue != null && xNewValue.equals(pValue))) {
        return false;
      }
    }
    for (int k = xIdxInsert - 1; k >= 0 && k < fNbElem && fKeys[k] == pKey; k--) {
      Object xNewValue = fValues[k];
      if (xNewValue == pValue || (xNewValue != null && xNewValue.equals(pValue))) {
        return false;
      }
    }
    xAdd(xIdxInsert, pKey, pValue);
    return true;
  }

  protected void xAdd(int pIndex, int pKeyNew, V pValueNew) {
    // When full, capacity doubles (32 becomes 64), and this copy leaves the gap at pIndex in the
    // same pass, so no second shift is needed.
    if (fNbElem == fKeys.length) {
      // On fait une copie qui tient compte de l'insertion en elle meme.
      int xCapaNew = Math.max(1, fKeys.length * 2);
      int[] xKeysNew = new int[xCapaNew];
      Object[] xValuesNew = new Object[xCapaNew];

      if (pIndex > 0) {
        System.arraycopy(fKeys, 0, xKeysNew, 0, pIndex);
        System.arraycopy(fValues, 0, xValuesNew, 0, pIndex);
      }
      xKeysNew[pIndex] = pKeyNew;
      xValuesNew[pIndex] = pValueNew;

      int xNbRemain = fNbElem - pIndex;
      if (xNbRemain > 0) {
        System.arraycopy(fKeys, pIndex, xKeysNew, pIndex + 1, xNbRemain);
        System.arraycopy(fValues, pIndex, xValuesNew, pIndex + 1, xNbRemain);
      }
      fKeys = xKeysNew;
      fValues = (V[]) xValuesNew;

    } else {
      int xNbAfter = fNbElem - pIndex;
      if (xNbAfter > 0) {
        System.arraycopy(fKeys, pIndex, fKeys, pIndex + 1, xNbAfter);
        System.arraycopy(fValues, pIndex, fValues, pIndex + 1, xNbAfter);
      }
      fKeys[pIndex] = pKeyNew;
      fValues[pIndex] = pValueNew;
    }
    fNbElem++;
  }

  public boolean removeByIndex(int pIndex) {
    if (pIndex < 0 || pIndex >= fNbElem) {
      return false;
    }
    int xNbAfter = fNbElem - pIndex - 1;
    if (xNbAfter > 0) {
      System.arraycopy(fKeys, pIndex + 1, fKeys, pIndex, xNbAfter);
      System.arraycopy(fValues, pIndex + 1, fValues, pIndex, xNbAfter);
    }
    fNbElem--;
    // Clearing the freed slot drops the array's reference to the removed value.
    fKeys[fNbElem] = 0;
    fValues[fNbElem] = null;
    return true;
  }

  public int removeByKeyAndValue(int pKey, V pValue) {
    int xRemoved = 0;
    // Removes every couple with this key and an equal value, and returns the count. After a
    // removal the next couple moves into k, so k advances only on a mismatch.
    int k = getFirstIndexOfKey(pKey);
    while (k >= 0) {
      Object xValue = fValues[k];
      if (xValue == pValue || (xValue != null && xValue.equals(pValue))) {
        // Suppression : l'element suivant prend la place de k
        int xNbAfter = fNbElem - k - 1;
        if (xNbAfter > 0) {
          System.arraycopy(fKeys, k + 1, fKeys, k, xNbAfter);
          System.arraycopy(fValues, k + 1, fValues, k, xNbAfter);
        }
        fNbElem--;
        fKeys[fNbElem] = 0;
        fValues[fNbElem] = null;
        xRemoved++;
      } else {
        k++;
      }
      if (k >= fNbElem || fKeys[k] != pKey) {
        break;
      }
    }
    return xRemoved;
  }

  /**
   * With repeated keys, any one of their values may be returned. null means absent or a stored
   * null.
   */
  public V getValueByKey(int pKey) {
    int low = 0;
    int high = fNbElem - 1;
    int mid;
    while (low <= high) {
      mid = (low + high) >> 1;
      int midVal = fKeys[mid];
      if (midVal < pKey) {
        low = mid + 1;
      } else if (midVal > pKey) {
        high = mid - 1;
      } else {
        return fValues[mid];
      }
    }
    return null;
  }

  /**
   * Expands from the found index to the whole run. With keys [1, 3, 3, 3, 7] and key 3, the search
   * finds index 2, the run spans 1..3, and three values are returned. An absent key gives null,
   * not an empty array.
   */
  public Object[] getValuesByKey(int pKey) {
    int xNbValues = 0;
    int xFromIndex = 0;
    int low = 0;
    int high = fNbElem - 1;
    int mid;
    while (low <= high) {
      mid = (low + high) >> 1;
      int midVal = fKeys[mid];
      if (midVal < pKey) {
        low = mid + 1;
      } else if (midVal > pKey) {
        high = mid - 1;
      } else {
        xFromIndex = mid;
        while (xFromIndex > 0 && fKeys[xFromIndex - 1] == pKey) {
          xFromIndex--;
        }
        xNbValues = mid;
        int xLastIndex = fNbElem - 1;
        while (xNbValues < xLastIndex && fKeys[xNbValues + 1] == pKey) {
          xNbValues++;
        }
        xNbValues = xNbValues - xFromIndex + 1;
        Object[] xResult = new Object[xNbValues];
        System.arraycopy(fValues, xFromIndex, xResult, 0, xNbValues);
        return xResult;
      }
    }
    return null;
  }

  /**
   * Walks back from the found index to the start of the run, and returns -1 when the key is
   * absent.
   */
  public int getFirstIndexOfKey(int pKey) {
    int low = 0;
    int high = fNbElem - 1;
    int mid;
    while (low <= high) {
      mid = (low + high) >> 1;
      int midVal = fKeys[mid];
      if (midVal < pKey) {
        low = mid + 1;
      } else if (midVal > pKey) {
        high = mid - 1;
      } else {
        while (mid > 0 && fKeys[mid - 1] == pKey) {
          mid--;
        }
        return mid;
      }
    }
    return -1;
  }

  public V getValueByIndex(int pIndex) {
    if (pIndex < 0 || pIndex >= fNbElem) {
      return null;
    }
    return fValues[pIndex];
  }

  public int getKeyByIndex(int pIndex) {
    if (pIndex < 0 || pIndex >= fNbElem) {
      // -1 is also a storable key, so this result alone does not show an out-of-range index.
      return -1;
    }
    return fKeys[pIndex];
  }

  public V getValueByIndexIfKeyMatch(int pIndex, int pKey) {
    if (pIndex < 0 || pIndex >= fNbElem) {
      return null;
    }
    return (fKeys[pIndex] == pKey) ? fValues[pIndex] : null;
  }

  protected int xFindIndexInsert(int pKey) {
    // For an absent key this returns the insertion point that keeps keys sorted. For a present key
    // it returns the index of an equal key, not necessarily the first.
    int low = 0;
    int high = fNbElem - 1;
    int mid;
    while (low <= high) {
      mid = (low + high) >> 1;
      int midVal = fKeys[mid];
      if (midVal < pKey) {
        low = mid + 1;
      } else if (midVal > pKey) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return low;
  }
}
