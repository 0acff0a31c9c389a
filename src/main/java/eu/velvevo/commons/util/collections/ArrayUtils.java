package eu.velvevo.commons.util.collections;

import java.lang.reflect.Array;

/**
 * Aides sur les tableaux.
 */
public class ArrayUtils {

  /**
   * @return l'indice du premier element egal a pValue (equals, null egal a null), ou -1. Un
   *         tableau null ne contient rien.
   */
  public static int indexOf(Object[] pArray, Object pValue) {
    if (pArray == null) {
      return -1;
    }
    for (int i = 0; i < pArray.length; i++) {
      // Nulls are matched by identity. Otherwise pValue's equals decides.
      if (pValue == null ? pArray[i] == null : pValue.equals(pArray[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Comme Array.prototype.splice en javascript, mais sans modifier pArray : rend un nouveau tableau
   * ou pDeleteCount elements a partir de pStart sont remplaces par pInsert. Par exemple
   * splice([a, b, c], 1, 1, [x, y]) donne [a, x, y, c].
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] splice(T[] pArray, int pStart, int pDeleteCount, T[] pInsert) {
    // The delete count is clamped to what follows pStart: splice([a, b, c], 2, 5, []) deletes only
    // c. pStart must be between 0 and the length, or arraycopy throws.
    int vDelete = Math.max(0, Math.min(pDeleteCount, pArray.length - pStart));
    T[] vResult = (T[]) Array.newInstance(pArray.getClass().getComponentType(), pArray.length - vDelete + pInsert.length);
    // For [a, b, c], 1, 1, [x, y] the result has length 3 - 1 + 2 = 4. It gets the head [a], then
    // x and y at index 1, then c moved from index 2 to index 3.
    System.arraycopy(pArray, 0, vResult, 0, pStart);
    System.arraycopy(pInsert, 0, vResult, pStart, pInsert.length);
    System.arraycopy(pArray, pStart + vDelete, vResult, pStart + pInsert.length, pArray.length - pStart - vDelete);
    return vResult;
  }

  /**
   * Joint les elements separes par un espace, forme que relit ObjectConverter.getStringList(String).
   *
   * @return null si pArray est null.
   */
  public static String join(Object[] pArray) {
    if (pArray == null) {
      return null;
    }
    StringBuilder vSb = new StringBuilder();
    for (int i = 0; i < pArray.length; i++) {
      if (i > 0) {
        vSb.append(' ');
      }
      // A null element is written as "null". An element containing whitespace would be split in
      // two when reread by getStringList.
      vSb.append(pArray[i]);
    }
    return vSb.toString();
  }
}
