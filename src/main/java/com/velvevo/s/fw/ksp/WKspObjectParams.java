package com.velvevo.s.fw.ksp;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Un conteneur de paramètres pour un objet KSP.
 * Basiquement il y a:
 * les params de l'objet.
 * Le contenu de la balise - ou le titre du songle tag -
 * Le type de la balise (pour pouvoir instancier l'objet par la librairie)
 */
public class WKspObjectParams {
  
  /**
   * Caractère de préfixe pour la clef de Type
   * @see com.velvevo.s.fw.ksp.WKspObjectParams#PARAM_CONTENT
   */

  public static final String PARAM_TYPE = "=T";

  /**
   * Caractère de préfixe pour la clef de Contenu
   * @see com.velvevo.s.fw.ksp.WKspObjectParams#PARAM_TYPE
   */
  public static final String PARAM_CONTENT = "=C";

  private Hashtable fParams = null; // doit contenir un PARAM_TYPE="type de l'objet" et PARAM_CONTENT == comme son nom l'indique ;-)

  public WKspObjectParams() {
    fParams = new Hashtable();
  }

  /**
   * Renvoit la valeur du paramètre.
   * Case-Insensitive.
   * @uml.property name="fParams"
   */

  public String hGetIgnoreCase(String pKey) { // Case-Insensitive
    String v = null;
    Object k = null; // key
    // Exact lookup first; a null pKey makes Hashtable throw NullPointerException.
    v = (String) fParams.get(pKey);
    if (v == null) {
      Enumeration ek = fParams.keys();
      // There is no break: if several keys match ignoring case, the last one enumerated wins, and
      // Hashtable order is unspecified.
      while (ek.hasMoreElements()) {
        k = (String) ek.nextElement();
        // Values reached here are cast to String; PARAM_CONTENT holds an XWindowOnSource and is
        // read with hGetValue.
        if (((String) k).equalsIgnoreCase(pKey))
          v = (String) fParams.get(k);
      }
    }
    return v;
  }

  /**
   * Renvoit l'énumération des clefs des paramètres.
   * @uml.property name="fParams"
   */

  public Enumeration hGetKeysEnum() {
    return fParams.keys();
  }

  /**
   * Renvoit la valeur du paramètre.
   * @uml.property name="fParams"
   */

  public Object hGetValue(String pKey) {
    return fParams.get(pKey);
  }

  /**
   * Renvoit l'énumération des valeurs des paramètres.
   * @uml.property name="fParams"
   */

  public Enumeration hGetValuesEnum() {
    return fParams.elements();
  }

  /**
   * Mets un paramètre dans la HTable des priopriétés de l'objet.
   * la clef doit être différente de null
   * @uml.property name="fParams"
   */

  public void hPut(String pKey, Object pValue) {
    // Hashtable throws NullPointerException for a null key or a null value.
    fParams.put(pKey, pValue);
  }
}
