package com.velvevo.s.fw.util.xsl;

/**
 * Cette classe regroupe un ensemble de méthodes utilitaires liées à des String
 */
public class HStringFct {
  /**
   * Construit une nouvelle chaine de caractères enlevant les espaces, de début et de fin
   */
  public static final String hTrim(String pStr) {
    // Null becomes an empty string rather than null, so callers need no null check.
    return pStr != null ? pStr.trim() : "";
  }

  /**
   * Construit une nouvelle chaine de caractères avec tous les caractères en minuscules.
   */
  public final static String hLowerCase(String pStr) {
    // Uses the default locale, so results can vary with the platform locale.
    return pStr != null ? pStr.toLowerCase() : "";
  }

  /**
   * Construit une nouvelle chaine de caractères avec tous les caractères en majuscules.
   */
  public final static String hUpperCase(String pStr) {
    // Null yields an empty string; case mapping follows the default locale.
    return pStr != null ? pStr.toUpperCase() : "";
  }

  /**
   * Teste si pO est nul.
   */
  public final static boolean hIsNull(Object pO) {
    return pO == null;
  }

}
