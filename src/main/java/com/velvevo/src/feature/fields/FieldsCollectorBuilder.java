package com.velvevo.src.feature.fields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Déclaration des clés de données des collecteurs de champs, et construction des collecteurs à
 * partir d'une liste de clés.
 */
public class FieldsCollectorBuilder {

  /** Séparateur des clés dans la liste passée à {@link #newFieldsCollector(String)}. */
  public static final char SEP_KEYS = '*';

  /** Clés déclarées, par nom. */
  protected static final Map<String, String> sDataKeys = new HashMap<String, String>();

  /** Alias : un nom qui vaut pour un groupe de clés. */
  protected static final Map<String, String[]> sAliases = new HashMap<String, String[]>();

  /**
   * Déclare une clé de donnée.
   * 
   * @return l'instance unique de la clé, à comparer par ==.
   */
  public static String declareDataKey(String pDataKey) {
    synchronized (sDataKeys) {
      String vKey = sDataKeys.get(pDataKey);
      if (vKey == null) {
        // intern makes every declaration of the same name return one instance, so the ==
        // comparisons in collectors hold.
        vKey = pDataKey.intern();
        sDataKeys.put(vKey, vKey);
      }
      return vKey;
    }
  }

  /**
   * Déclare un préfixe de clés (ex : "itAttr_" suivi du nom d'un attribut). Les clés formées sur ce
   * préfixe sont déclarées quand une liste de clés les nomme ; le fournisseur les reconnaît par leur
   * préfixe.
   * 
   * @return l'instance unique du préfixe.
   */
  public static String declareDataKeyPrefix(String pPrefix) {
    return pPrefix.intern();
  }

  /**
   * Déclare un alias qui, dans une liste de clés, vaut pour les clés pDataKeys.
   */
  public static void declareAlias(String pAlias, String... pDataKeys) {
    synchronized (sDataKeys) {
      // The array is cloned, so later changes to the caller's array do not alter the alias. Both
      // maps are guarded by the sDataKeys lock.
      sAliases.put(pAlias, pDataKeys.clone());
    }
  }

  /**
   * Construit un collecteur sur une liste de clés et d'alias séparés par '*' (ex : "basis*item").
   * Les alias sont remplacés par leurs clés et les doublons ignorés ; un nom qui n'est pas un alias
   * est une clé (déclarée au besoin : la classe qui la déclare peut ne pas être encore chargée).
   */
  public static FieldsCollector newFieldsCollector(String pDataKeys) {
    List<String> vKeys = new ArrayList<String>();
    int vStart = 0;
    int vLen = pDataKeys.length();
    synchronized (sDataKeys) {
      // The comparison is <= so that the last segment after the final '*' is read. Example:
      // "basis*item" gives "basis" then "item". A trailing or doubled '*' gives an empty name,
      // which is skipped.
      while (vStart <= vLen) {
        int vEnd = pDataKeys.indexOf(SEP_KEYS, vStart);
        if (vEnd < 0) vEnd = vLen;
        String vName = pDataKeys.substring(vStart, vEnd);
        vStart = vEnd + 1;
        if (vName.length() == 0) continue;
        String[] vAlias = sAliases.get(vName);
        if (vAlias != null) {
          for (String vKey : vAlias) {
            // Keys are added once each, in first-seen order, even when aliases overlap or repeat.
            if (!vKeys.contains(vKey)) vKeys.add(vKey);
          }
          continue;
        }
        // A name that is not an alias becomes a declared key. It stays unfilled unless some
        // provider knows it.
        String vKey = declareDataKey(vName);
        if (!vKeys.contains(vKey)) vKeys.add(vKey);
      }
    }
    return new FieldsCollector(vKeys.toArray(new String[vKeys.size()]));
  }

  static {
    // Les clés de base des sources et leur alias "basis" sont déclarés par SrcFeatureFields : ils
    // doivent être connus dès la première liste analysée.
    try {
      // Runs the static initialiser of SrcFeatureFields so that "basis" is declared before any
      // list is parsed. The maps are created above this block, so SrcFeatureFields can call back
      // into declareDataKey during this class's own initialisation.
      Class.forName(SrcFeatureFields.class.getName());
    } catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
