package eu.velvevo.commons.util.coder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Conversions des valeurs lues en texte (attributs XML, parametres de requete, valeurs JSON) en
 * valeurs typees.
 */
public class ObjectConverter {

  /**
   * Format des dates stockees en texte (attributs d'items) : "yyyy-MM-dd'T'HH:mm:ss". Un
   * SimpleDateFormat n'etant pas thread-safe, chaque thread a le sien.
   */
  public static final ThreadLocal<DateFormat> sDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));

  /**
   * Liste de chaines separees par des espaces (espaces, tabulations, retours a la ligne), forme
   * que produit ArrayUtils.join. Les elements vides sont ignores.
   *
   * @return null si pList est null, un tableau vide si pList est vide ou blanc.
   */
  public static String[] getStringList(String pList) {
    if (pList == null) {
      return null;
    }
    String vTrimmed = pList.trim();
    if (vTrimmed.isEmpty()) {
      return new String[0];
    }
    // Trimming first keeps split from producing an empty first element: "  a  b " gives [a, b].
    return vTrimmed.split("\\s+");
  }

  /**
   * Liste de chaines separees par pSeparator (pris litteralement). Chaque element est debarrasse
   * de ses espaces de bord et les elements vides sont ignores : "a; b;;c" avec ";" donne [a, b, c].
   *
   * @return null si pList est null.
   */
  public static String[] getStringList(String pList, String pSeparator) {
    if (pList == null) {
      return null;
    }
    List<String> vResult = new ArrayList<String>();
    int vFrom = 0;
    // The test is <= so the text after the last separator is still read. For "a;b" with ";": index
    // 1 gives "a" and vFrom 2; then no more separator, so "b" is read up to length 3; vFrom
    // becomes 4 and the loop ends.
    while (vFrom <= pList.length()) {
      int vIdx = pList.indexOf(pSeparator, vFrom);
      if (vIdx < 0) {
        vIdx = pList.length();
      }
      String vItem = pList.substring(vFrom, vIdx).trim();
      if (!vItem.isEmpty()) {
        vResult.add(vItem);
      }
      vFrom = vIdx + pSeparator.length();
    }
    return vResult.toArray(new String[vResult.size()]);
  }

  /**
   * Entier tire d'un nombre ou de son texte. 0 si la valeur est null ou vide.
   *
   * @throws NumberFormatException si le texte n'est pas un entier.
   */
  public static int getInt(Object pValue) {
    return getInt(pValue, 0);
  }

  /**
   * Entier tire d'un nombre ou de son texte, pDefault si la valeur est null ou vide.
   *
   * @throws NumberFormatException si le texte n'est pas un entier.
   */
  public static int getInt(Object pValue, int pDefault) {
    if (pValue == null) {
      return pDefault;
    }
    if (pValue instanceof Number) {
      // intValue truncates and wraps: 3.9 gives 3, and a long outside the int range wraps.
      return ((Number) pValue).intValue();
    }
    String vValue = pValue.toString().trim();
    if (vValue.isEmpty()) {
      return pDefault;
    }
    // Only whole numbers parse: " 12 " gives 12 after the trim, but "3.0" throws.
    return Integer.parseInt(vValue);
  }

  /**
   * Expression reguliere : un Pattern est rendu tel quel, une autre valeur est compilee depuis son
   * texte. null si la valeur est null.
   */
  public static Pattern getPattern(Object pValue) {
    if (pValue == null) {
      return null;
    }
    if (pValue instanceof Pattern) {
      return (Pattern) pValue;
    }
    // The text is compiled on every call. Invalid syntax throws PatternSyntaxException.
    return Pattern.compile(pValue.toString());
  }
}
