package com.velvevo.src.feature.uris;

/**
 * Manipulation nominale des uris de sources ('/' séparateur, "" pour la racine, "/a/b" pour un
 * descendant).
 */
public class SrcFeatureUris {

  /**
   * @return vrai si pAncestorUri est pUri ou l'un de ses ancêtres ("" est ancêtre de toute uri).
   */
  public static boolean isAncestorOrSameUri(String pAncestorUri, String pUri) {
    if (!pUri.startsWith(pAncestorUri)) return false;
    // The prefix must end on a segment boundary: "/a" is an ancestor of "/a/b" but not of "/ab".
    // "" is an ancestor of any uri starting with '/'.
    return pUri.length() == pAncestorUri.length() || pUri.charAt(pAncestorUri.length()) == '/';
  }

  /**
   * @return vrai si pAncestorUri est un ancêtre strict de pUri.
   */
  public static boolean isAncestor(String pAncestorUri, String pUri) {
    // The length check excludes the uri itself.
    return pUri.length() > pAncestorUri.length() && isAncestorOrSameUri(pAncestorUri, pUri);
  }

  /**
   * @return l'uri du parent ("" pour un enfant de la racine), null pour la racine.
   */
  public static String extractParentFromUri(String pUri) {
    int vPos = pUri.lastIndexOf('/');
    // "/a/b" gives "/a", "/a" gives "", and the root "" has no '/' and gives null.
    return vPos >= 0 ? pUri.substring(0, vPos) : null;
  }

  /**
   * @return le dernier segment de l'uri.
   */
  public static String extractLeafNameFromUri(String pUri) {
    // With no '/' the index is -1, so the whole string is returned.
    return pUri.substring(pUri.lastIndexOf('/') + 1);
  }
}
