package eu.velvevo.kdo.util;

import java.util.HashMap;

/**
 * Propriétés passées par un doer à une page qu'il déclare (nom, variante...), par nom.
 */
public class DoProps extends HashMap<String, Object> {

  /** Propriété pName en chaîne, pDefault si elle n'est pas fixée. */
  public String getString(String pName, String pDefault) {
    // A value stored as null counts as unset; other values go through toString.
    Object vValue = get(pName);
    return vValue != null ? vValue.toString() : pDefault;
  }
}
