package com.velvevo.s.co.transform;

/**
 * Levée quand la transformation d'un contenu échoue à cause du contenu lui-même (format invalide
 * pour le transformateur), et non d'une erreur du système.
 */
public class TransformContentException extends Exception {

  public TransformContentException(String pMessage) {
    // pMessage describes what is wrong in the content.
    super(pMessage);
  }
}
