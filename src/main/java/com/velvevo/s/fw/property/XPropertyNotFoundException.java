package com.velvevo.s.fw.property;

/**
 * Levée à la lecture d'une propriété qui n'a de valeur à aucun niveau.
 */
public class XPropertyNotFoundException extends Exception {

  /**
   * Declared because Exception is Serializable. It keeps the serialized form stable.
   */
  private static final long serialVersionUID = 1L;

  public XPropertyNotFoundException() {
    // Carries no property name and no cause. The message is always the same.
    super("Propriété introuvable.");
  }
}
