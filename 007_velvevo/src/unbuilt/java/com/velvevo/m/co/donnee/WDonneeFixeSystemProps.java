/*
 * Stores fixed values after replacing {name} tags with Java system properties, then passes the
 * result to WDonneeFixe for the usual size check and storage.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.service.IWService;

public class WDonneeFixeSystemProps extends WDonneeFixe {

  private static final long serialVersionUID = 5654681108692000480L;

  protected final void xSetStaticValue(IHComposantType pComposant, String pValue) throws Exception {
    super.xSetStaticValue(pComposant, hReplace(pValue));
  }

  protected final void xSetStaticValue(IWService pComposant, String pValue) throws Exception {
    super.xSetStaticValue(pComposant, hReplace(pValue));
  }

  /**
   * Replaces each {name} tag with the value of the system property of that name
   * (itself expanded), or with the bare name if the property is not set.
   */
  public static String hReplace(String pTexte) {
    StringBuffer replacedS = null;
    if (pTexte != null) {
      // With null text or no '{', no buffer is built and the input is returned unchanged.
      int debutEtiquette = pTexte.indexOf('{');
      if (debutEtiquette >= 0) {
        replacedS = new StringBuffer(pTexte.length() + 128);
        if (debutEtiquette > 0) replacedS.append(pTexte.substring(0, debutEtiquette));
        int finEtiquette = debutEtiquette;
        while (debutEtiquette >= 0) {
          // Example with property x=1 and y unset: "a{x}b{y}c" appends a, 1, b, y and then c,
          // giving a1byc.
          finEtiquette = pTexte.indexOf('}', debutEtiquette + 1);
          if (finEtiquette < 0) {
            // For an unclosed '{', finEtiquette is set so that the final append copies from that
            // brace onward, so "a{x" stays "a{x".
            finEtiquette = debutEtiquette - 1;
            break;
          }
          String etiquette = pTexte.substring(debutEtiquette + 1, finEtiquette);
          String val = System.getProperty(etiquette);
          if (val == null) replacedS.append(etiquette);
          else replacedS.append(hReplace(val));
          debutEtiquette = pTexte.indexOf('{', finEtiquette + 1);
          // Text between tags is copied only when the next '{' is not adjacent to the last '}'; a
          // result of -1 never passes this test.
          if (debutEtiquette > finEtiquette + 1) replacedS.append(pTexte.substring(finEtiquette + 1, debutEtiquette));
        }
        replacedS.append(pTexte.substring(finEtiquette + 1, pTexte.length()));
      }
    }
    return (replacedS != null) ? replacedS.toString() : pTexte;
  }

}
