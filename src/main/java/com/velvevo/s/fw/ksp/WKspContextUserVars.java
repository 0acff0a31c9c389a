package com.velvevo.s.fw.ksp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Basic implementation of ksp variables scoping... 
 */

public class WKspContextUserVars {
  /**
   * fKeys and fValues are parallel: the value for the key at index i is at index i in fValues.
   * Every change must add or remove at the same index in both.
   */
  protected Vector fKeys = null;
  protected Vector fValues = null;

  public WKspContextUserVars() {
    fKeys = new Vector();
    fValues = new Vector();
  }

  /** Ajoute ou remplace la variable utilisateur dans le contexte de la page.
   * If the variable with this name already exist then replace it otherwise create it.
   * @param pKey clé
   * @param pValue valeur
   * @see com.velvevo.s.fw.ksp.WKspContextUserVars#hAddVar(String,Object)
   */
  public void hAddOrReplaceVar(String pKey, Object pValue) {
    // Replaces only the first entry with this key; later duplicates added by hAddVar keep their
    // values.
    int i = fKeys.indexOf(pKey);
    if (i < 0) {
      fKeys.addElement(pKey);
      fValues.addElement(pValue);
    } else {
      fValues.setElementAt(pValue, i);
    }
  }

  /** Ajoute une variable utilisateur dans le contexte de la page
   * @param pKey clé
   * @param pValue valeur
   * @see com.velvevo.s.fw.ksp.WKspContextUserVars#hAddOrReplaceVar(String,Object)
   */
  public void hAddVar(String pKey, Object pValue) {
    // No duplicate check: the same key can be stored several times, and hGetVar then sees only the
    // first one.
    fKeys.addElement(pKey);
    fValues.addElement(pValue);
  }

  /**
   * Renvoit la liste des valeurs des variables.
   * @return l'énumération des valeurs
   */
  public Enumeration hGetEnumValues() {
    // Values in insertion order, duplicates included, without their keys.
    return fValues.elements();
  }

  /**
   * <p>Renvoit la valeur de la variable.
   * Si plusieurs variables portent le même nom, renverra la première.
   * Si la variable n'est pas trouvée renvoit null.
   * @param pKey clef de la variable
   * @return variable trouvée ou null
   * @see com.velvevo.s.fw.ksp.WKspContextUserVars#hGetVarIgnoreCase
   * @see com.velvevo.s.fw.ksp.WKspContextUserVars#hGetVars
   */
  public Object hGetVar(String pKey) {
    Object v = null;
    int i = fKeys.indexOf(pKey);
    if (i >= 0)
      v = fValues.elementAt(i);
    return v;
  }

  /**
   * Renvoit la valeur de la variable ET ignore la casse.
   * @param pKey clef de la variable
   * @see com.velvevo.s.fw.ksp.WKspContextUserVars#hGetVar
   * @see com.velvevo.s.fw.ksp.WKspContextUserVars#hGetVars
   */
  public Object hGetVarIgnoreCase(String pKey) {
    Object v = null;
    // The exact match is tried first, so it wins over an earlier key that differs only in case.
    int i = fKeys.indexOf(pKey);
    String n;
    if (i < 0) {
      for (int ii = 0; ii < fKeys.size(); ii++) {
        n = (String) fKeys.elementAt(ii);
        if (pKey.equalsIgnoreCase(n)) {
          i = ii;
          break;
        }
      }
    }
    if (i >= 0)
      v = fValues.elementAt(i);
    return v;
  }

  /**
   * <p> Renvoit la liste des variables en fonction de leur nom</p>
   * @param pKey clef des variables à renvoyer
   * @return contient les valeurs sous forme <code>Vector</code> de <code>Object</code> correspondantt à la jeu de clef
   * @see com.velvevo.s.fw.ksp.WKspContextUserVars#hGetVarIgnoreCase
   */
  public Vector hGetVars(String pKey) {
    Vector v = new Vector();
    int i = fKeys.indexOf(pKey);
    while (i >= 0) {
      v.addElement(fValues.elementAt(i));
      // The search restarts after the last match, so values come back in insertion order; with no
      // match the Vector is empty.
      i = fKeys.indexOf(pKey, i + 1);
    }
    return v;
  }

  /**
   * Supprime une variable.
   * S'il y a plusieurs variables du même nom toutes seront supprimées.
   * @param pKey clé de la variable à supprimer.
   */
  public void hRemoveVar(String pKey) {
    int i = fKeys.indexOf(pKey);
    while (i >= 0) {
      fKeys.removeElementAt(i);
      fValues.removeElementAt(i);
      // l'élément suivant a pris la place de l'élément supprimé
      i = fKeys.indexOf(pKey, i);
    }
  }

}
