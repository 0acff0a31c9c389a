package com.velvevo.m.ge.generator.base;

/**
 * La destination d'une génération n'a pu être prise ou vidée (fichiers tenus ou non supprimables).
 */
public class DestLockException extends Exception {

  /**
   * The destination is held or could not be emptied, described by a message.
   */
  public DestLockException(String pMessage) {
    super(pMessage);
  }

  /**
   * This wraps the failure that kept the destination from being taken or emptied.
   */
  public DestLockException(Exception pCause) {
    super(pCause);
  }
}
