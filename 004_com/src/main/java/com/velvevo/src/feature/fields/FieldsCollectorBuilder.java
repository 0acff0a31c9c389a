package com.velvevo.src.feature.fields;

import java.util.HashMap;
import java.util.Map;

/**
 * Déclaration des clés de données des collecteurs de champs.
 */
public class FieldsCollectorBuilder {

  /** Clés déclarées, par nom. */
  protected static final Map<String, String> sDataKeys = new HashMap<String, String>();

  /**
   * Déclare une clé de donnée.
   * 
   * @return l'instance unique de la clé, à comparer par ==.
   */
  public static String declareDataKey(String pDataKey) {
    synchronized (sDataKeys) {
      String vKey = sDataKeys.get(pDataKey);
      if (vKey == null) {
        vKey = pDataKey.intern();
        sDataKeys.put(vKey, vKey);
      }
      return vKey;
    }
  }
}
