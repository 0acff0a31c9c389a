package eu.velvevo.fw.initapp;

import java.util.Properties;

/**
 * On manipule PROPS et non System.getProperties()
 * Car, si on n'a pas les droits d'accès en écriture sur les propriétés système, la modification de la property est faite dans l'objet local.
 * PROPS a System.getProperties() pour valeurs par défaut (si l'accès est autorisé) :
 *      - les lectures se font dans PROPS
 *      - les écritures se font dans System.getProperties(), ou dans PROPS si elles sont refusées.
 */
public class SystemProps {
  /**
   * Reads go through PROPS, whose defaults are the system properties when they are readable. A
   * value stored locally shadows the system one.
   */
  private static Properties PROPS;
  static {
    try {
      PROPS = new Properties(System.getProperties());
    }
    catch(SecurityException e) {
      PROPS = new Properties();
    }
  }

  public static final String getProperty(String key) {
    return PROPS.getProperty(key);
  }

  /**
   * Writes go to the system properties and are kept in PROPS only when refused. The previous value
   * is returned either way.
   */
  public static final String setProperty(String p_key, String p_value) {
    try {
      return System.setProperty(p_key, p_value);
    }
    catch(SecurityException e) {
      return (String)PROPS.setProperty(p_key, p_value);
    }
  }

  /**
   * Never touches the system properties, so the value is visible only through this class.
   */
  public static final String setLocalProperty(String p_key, String p_value) {
    return (String)PROPS.setProperty(p_key, p_value);
  }

  public static final Properties getProperties() {
    return PROPS;
  }
}
