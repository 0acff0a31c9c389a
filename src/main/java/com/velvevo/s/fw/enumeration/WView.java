package com.velvevo.s.fw.enumeration;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/** <p>
* Objet contenant les structures d'affichage associées à une liste énumérée.
*
* Ces structures d'affichage servent à l'affichage soit d'un sous-ensemble de la liste énumérée,
* soit d'éléments spécifiques à présenter par exemple sous forme d'un arbre.
*
* Les vues sont toujours associées à la propriété de l'énuméré de base par le code, puisqu'elles en dépendent par leurs
* identifiants.
*/
public class WView implements IWView {

  /** Stocke la liste d'identifiants associée aux valeurs de la propriété. */
  private Vector fViewValues;

  /** Construit un objet propriété Vector vide.
    */
  public WView() {
    // An empty view saves as "".
    fViewValues = new Vector();
  }

  /**
   * Replaces any earlier contents rather than adding to them.
   */
  public final void xLoadFromBundle(String pView) {
    // Si la variable stockant la liste des valeurs a déjà été alimentée...
    if (fViewValues.size() != 0) {
      // Vidage de la variable
      fViewValues.removeAllElements();
    }
    
    // Boucle de lecture de chaque mot séparé par une virgule ou un blanc
    StringTokenizer myStringTokens = new StringTokenizer(pView, ", \t\n\r\f");
    // Commas and whitespace both separate tokens, and empty tokens are dropped. "3,4,1," gives the
    // strings "3", "4" and "1".
    while (myStringTokens.hasMoreTokens()) {
      // Identifiers are stored as strings, not Integer.
      fViewValues.addElement(myStringTokens.nextToken());
    }
  }

  /**
   * Every identifier is followed by a comma: "3", "4", "1" give "3,4,1,". The trailing comma is
   * harmless on reload because empty tokens are dropped.
   */
  public final String xSaveToBundle() {
    StringBuffer myStringBuffTmp = new StringBuffer();
    // Récupérer la liste des identifiants
    Enumeration scan = fViewValues.elements();

    // Ecrire chaque valeur suivie d'une virgule
    while (scan.hasMoreElements()) {
      myStringBuffTmp.append(scan.nextElement().toString());
      myStringBuffTmp.append(',');
    }

    return myStringBuffTmp.toString();
  }
}
