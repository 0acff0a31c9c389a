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

  /** Préfixes déclarés : une clé qui commence par l'un d'eux est acceptée sans déclaration. */
  protected static final List<String> sDataKeyPrefixes = new ArrayList<String>();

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
        vKey = pDataKey.intern();
        sDataKeys.put(vKey, vKey);
      }
      return vKey;
    }
  }

  /**
   * Déclare un préfixe de clés (ex : "itAttr_" suivi du nom d'un attribut) : les clés qui
   * commencent par ce préfixe sont déclarées à la demande.
   * 
   * @return le préfixe.
   */
  public static String declareDataKeyPrefix(String pPrefix) {
    synchronized (sDataKeys) {
      String vPrefix = pPrefix.intern();
      if (!sDataKeyPrefixes.contains(vPrefix)) sDataKeyPrefixes.add(vPrefix);
      return vPrefix;
    }
  }

  /**
   * Déclare un alias qui, dans une liste de clés, vaut pour les clés pDataKeys.
   */
  public static void declareAlias(String pAlias, String... pDataKeys) {
    synchronized (sDataKeys) {
      sAliases.put(pAlias, pDataKeys.clone());
    }
  }

  /**
   * Construit un collecteur sur une liste de clés et d'alias séparés par '*' (ex : "basis*item").
   * Les alias sont remplacés par leurs clés, les doublons ignorés, ainsi que les noms qui ne sont ni
   * une clé déclarée ni un alias ni une clé d'un préfixe déclaré.
   */
  public static FieldsCollector newFieldsCollector(String pDataKeys) {
    List<String> vKeys = new ArrayList<String>();
    int vStart = 0;
    int vLen = pDataKeys.length();
    synchronized (sDataKeys) {
      while (vStart <= vLen) {
        int vEnd = pDataKeys.indexOf(SEP_KEYS, vStart);
        if (vEnd < 0) vEnd = vLen;
        String vName = pDataKeys.substring(vStart, vEnd);
        vStart = vEnd + 1;
        if (vName.length() == 0) continue;
        String[] vAlias = sAliases.get(vName);
        if (vAlias != null) {
          for (String vKey : vAlias) {
            if (!vKeys.contains(vKey)) vKeys.add(vKey);
          }
          continue;
        }
        String vKey = sDataKeys.get(vName);
        if (vKey == null && xHasDeclaredPrefix(vName)) vKey = declareDataKey(vName);
        if (vKey != null && !vKeys.contains(vKey)) vKeys.add(vKey);
      }
    }
    return new FieldsCollector(vKeys.toArray(new String[vKeys.size()]));
  }

  protected static boolean xHasDeclaredPrefix(String pName) {
    for (String vPrefix : sDataKeyPrefixes) {
      if (pName.startsWith(vPrefix) && pName.length() > vPrefix.length()) return true;
    }
    return false;
  }

  static {
    // Les clés de base des sources et leur alias "basis" sont déclarés par SrcFeatureFields : ils
    // doivent être connus dès la première liste analysée.
    try {
      Class.forName(SrcFeatureFields.class.getName());
    } catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
