package com.velvevo.xpath;

/**
 * Aides sur les chaines destinees a des expressions XPath.
 */
public class XStringHelper {

  /**
   * Echappe une chaine pour la placer dans un litteral XPath delimite par pQuote (' ou "). Chaque
   * occurrence du delimiteur est doublee, seule forme d'echappement qu'admet la grammaire des
   * litteraux XPath : avec ', "l'eau" devient "l''eau".
   *
   * @return pString lui-meme (meme instance) s'il ne contient pas le delimiteur.
   */
  public static String escapeXpathString(String pString, char pQuote) {
    int vIdx = pString.indexOf(pQuote);
    if (vIdx < 0) {
      return pString;
    }
    // The eight spare chars hold up to eight doubled delimiters before the builder has to grow.
    StringBuilder vSb = new StringBuilder(pString.length() + 8);
    int vFrom = 0;
    while (vIdx >= 0) {
      // Copies up to and including the delimiter at vIdx, then writes it once more; vFrom moves
      // past it, so each delimiter is doubled exactly once.
      vSb.append(pString, vFrom, vIdx + 1).append(pQuote);
      vFrom = vIdx + 1;
      vIdx = pString.indexOf(pQuote, vFrom);
    }
    vSb.append(pString, vFrom, pString.length());
    return vSb.toString();
  }
}
