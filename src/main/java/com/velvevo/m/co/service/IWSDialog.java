package com.velvevo.m.co.service;

import com.velvevo.m.co.dialog.IHDialog;

/**
 * Dialogue d'un service.
 */
public interface IWSDialog extends IHDialog {

  /** Service auquel appartient le dialogue. */
  public IWService hGetService();

  /**
   * Indique si l'accès au dialogue demande un utilisateur authentifié.
   */
  public boolean hNeedAuthentification();

  /**
   * Initialise le dialogue depuis une query string : cdaction, param, puis l'initialiseur de
   * paramètres du dialogue s'il en a un.
   */
  public void hInitFromQueryString(String pQueryString) throws Exception;

  /**
   * Exécute le traitement de retour de l'utilisateur vers ce dialogue, puis le dialogue qui en
   * résulte.
   */
  public IHDialog hExecuteRetourUser() throws Exception;
}
