package com.velvevo.m.co.context;

/**
 * Contexte d'exécution d'un dialogue : les informations que le dialogue reçoit de son appelant
 * (l'utilisateur, des tampons...), consultées par nom.
 */
public interface IHContext {

  /**
   * Information du contexte de ce nom (ex : "user"), null si le contexte ne la porte pas.
   */
  public Object hGet(String pName);
}
