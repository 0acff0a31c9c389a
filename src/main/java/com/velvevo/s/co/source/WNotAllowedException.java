package com.velvevo.s.co.source;

/**
 * Levée quand les droits d'une source n'autorisent pas l'opération demandée.
 */
public class WNotAllowedException extends Exception {

  public WNotAllowedException() {
    // The message is fixed and does not say which right was missing.
    super("Opération non autorisée sur cette source.");
  }

}
