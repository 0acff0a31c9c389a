package eu.velvevo.commons.util.lang;

import java.util.Map;

/**
 * Lecture des options : valeurs booleennes lues en texte (attributs XML, parametres de requete)
 * ou en objet (valeurs JSON), et tableaux d'options cle/valeur.
 */
public class Options {

  /**
   * @return true pour Boolean.TRUE ou un texte "true" (casse et espaces de bord ignores). Toute
   *         autre valeur, null compris, donne false.
   */
  public static boolean isTrue(Object pValue) {
    if (pValue instanceof Boolean) {
      return ((Boolean) pValue).booleanValue();
    }
    // Any other object is judged by its toString(), so a StringBuilder holding " TRUE " also
    // counts as true.
    return pValue != null && pValue.toString().trim().equalsIgnoreCase("true");
  }

  /**
   * @return true pour Boolean.FALSE ou un texte "false" (casse et espaces de bord ignores). Toute
   *         autre valeur, null compris, donne false : !isFalse(v) lit une option vraie par defaut.
   */
  public static boolean isFalse(Object pValue) {
    if (pValue instanceof Boolean) {
      return !((Boolean) pValue).booleanValue();
    }
    // Only an explicit "false" counts, so an absent option (null) is never false.
    return pValue != null && pValue.toString().trim().equalsIgnoreCase("false");
  }

  /**
   * Tableau d'options a plat : cle1, valeur1, cle2, valeur2... dans l'ordre d'iteration de la map.
   *
   * @return null si pOptions est null.
   */
  public static Object[] mapToOptions(Map<String, Object> pOptions) {
    if (pOptions == null) {
      return null;
    }
    // Two slots per entry: a map of 3 entries gives an array of 6, with keys at even indexes.
    Object[] vResult = new Object[pOptions.size() * 2];
    int i = 0;
    for (Map.Entry<String, Object> vEntry : pOptions.entrySet()) {
      vResult[i++] = vEntry.getKey();
      vResult[i++] = vEntry.getValue();
    }
    return vResult;
  }
}
