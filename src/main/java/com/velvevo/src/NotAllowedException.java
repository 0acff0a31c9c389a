package com.velvevo.src;

/**
 * Levée quand les droits sur une source n'autorisent pas l'opération demandée.
 */
public class NotAllowedException extends Exception {

  /**
   * The message is fixed and names neither the source nor the refused operation.
   */
  public NotAllowedException() {
    super("Opération non autorisée sur cette source.");
  }
}
