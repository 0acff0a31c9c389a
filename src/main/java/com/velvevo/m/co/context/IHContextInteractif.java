package com.velvevo.m.co.context;

import com.velvevo.m.co.user.IUser;

/**
 * Contexte d'un dialogue ouvert pour un utilisateur (une requête HTTP authentifiée par exemple).
 */
public interface IHContextInteractif extends IHContext {

  /** Utilisateur pour lequel s'exécute le dialogue. */
  public IUser hGetUser();

  /**
   * Sets the user that HDialog.hGetUser reads through this context.
   */
  public void wSetUser(IUser pUser);
}
