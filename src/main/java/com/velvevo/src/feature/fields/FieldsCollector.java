package com.velvevo.src.feature.fields;

import java.util.Arrays;

/**
 * Collecteur de champs sur un tableau de clés fixé à la construction. Les valeurs sont rangées à
 * l'indice de leur clé ; une clé fournie avec la valeur null est marquée {@link #NULLVALUE} pour la
 * distinguer d'une clé non encore fournie.
 */
public class FieldsCollector implements IFieldsCollector {

  /** Marque d'une clé fournie sans valeur. */
  protected static final Object NULLVALUE = new Object();

  /** Clés demandées, comparées par ==. */
  protected final String[] fDataKeys;

  /** Valeurs, à l'indice de leur clé : null si non fournie, NULLVALUE si fournie sans valeur. */
  protected final Object[] fDatas;

  /** Indice de la clé courante du parcours, -1 avant la première. */
  protected int fItIdx = -1;

  /** Clé courante du parcours, null hors parcours. */
  protected String fItDataKey = null;

  public FieldsCollector(String[] pDataKeys) {
    fDataKeys = pDataKeys;
    fDatas = new Object[pDataKeys.length];
  }

  public void startIterate() {
    fItIdx = -1;
    fItDataKey = null;
  }

  public String nextDataKey() {
    // Once past the end, fItIdx stays at the length of the array, so repeated calls keep returning
    // null without going out of bounds.
    if (fItIdx + 1 >= fDataKeys.length) {
      fItIdx = fDataKeys.length;
      fItDataKey = null;
      return null;
    }
    fItIdx++;
    fItDataKey = fDataKeys[fItIdx];
    return fItDataKey;
  }

  public String nextUnfilledDataKey() {
    for (String vKey = nextDataKey(); vKey != null; vKey = nextDataKey()) {
      // Only null means unfilled. A key set to null holds NULLVALUE and is skipped.
      if (fDatas[fItIdx] == null) return vKey;
    }
    return null;
  }

  public Object getData(String pDataKey) {
    int vIdx = xIndexOf(pDataKey);
    if (vIdx < 0) return null;
    Object vValue = fDatas[vIdx];
    return vValue == NULLVALUE ? null : vValue;
  }

  /**
   * Une clé non demandée est ignorée.
   */
  public void setData(String pDataKey, Object pValue) {
    int vIdx = xIndexOf(pDataKey);
    // Keys compare by ==. An equal string that is not the declared instance is treated as not
    // requested and is dropped.
    if (vIdx >= 0) fDatas[vIdx] = (pValue != null) ? pValue : NULLVALUE;
  }

  public void resetDatas() {
    // Requested keys and the iteration position are kept. Only the values are cleared.
    Arrays.fill(fDatas, null);
  }

  /**
   * @return l'indice de la clé (la clé courante du parcours sans recherche), -1 si elle n'est pas
   * demandée.
   */
  protected int xIndexOf(String pDataKey) {
    // Fast path for a provider setting the key just returned by the iteration. The null check
    // stops a null key from matching outside iteration.
    if (pDataKey == fItDataKey && fItDataKey != null) return fItIdx;
    for (int i = 0; i < fDataKeys.length; i++) {
      if (fDataKeys[i] == pDataKey) return i;
    }
    return -1;
  }
}
