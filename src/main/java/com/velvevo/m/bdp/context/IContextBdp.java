package com.velvevo.m.bdp.context;

/**
 * Contexte d'exécution lié au client du référentiel qui en est à l'origine : les mises à jour d'items
 * faites dans ce contexte portent l'identifiant de ce client.
 */
public interface IContextBdp {

  /**
   * L'identifiant du client, -1 si aucun.
   */
  public int getClientId();
}
