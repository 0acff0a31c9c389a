package com.velvevo.src.aspect;

/**
 * Levée quand un traitement exige un aspect que la source ne fournit pas.
 */
public class AspectNotFoundException extends Exception {

  /**
   * @param pAspectName nom de l'aspect manquant (en général le nom de son interface).
   */
  public AspectNotFoundException(String pAspectName) {
    // The name is concatenated as is, so a null name appears as the text "null" in the message.
    super("Aspect '" + pAspectName + "' non disponible sur cette source.");
  }
}
