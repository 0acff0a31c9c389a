package com.velvevo.m.co.dialog;

import eu.velvevo.universe.execframe.httpservlet.IReaderHttpRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * Initialiseur des paramètres d'un dialogue à partir d'une requête de servlet (ancienne
 * génération). Le connecteur passe d'abord cdaction et param au dialogue, sauf si l'initialiseur
 * gère seul toute l'initialisation, puis appelle hInitFromServlet.
 * <br>C'est le lecteur de requête de l'univers : un dialogue qui l'implémente est lu par le
 * connecteur de l'execution frame comme un IReaderHttpRequest.
 */
public interface IHInitParamsServlet extends IReaderHttpRequest {

  /**
   * Lit dans la requête les paramètres du dialogue.
   * @param pResiduPath la fin du chemin de l'url après le code du service, null pour un agent.
   */
  public void hInitFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception;

  /**
   * @return true si l'initialiseur gère seul l'initialisation (le connecteur ne lit alors ni
   *         cdaction ni param).
   */
  public boolean hIsInitFromServletTotalManage();

  /**
   * Bridges the IReaderHttpRequest method to the old name, passing the residual path through
   * unchanged. HInitParams overrides both methods in the opposite direction.
   */
  @Override
  public default void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pReq, String pAgentId) throws Exception {
    hInitFromServlet(pDialog, pReq, pAgentId);
  }

  /**
   * The same bridge for the full-handling flag.
   */
  @Override
  public default boolean isInitFromServletFullyHandled() {
    return hIsInitFromServletTotalManage();
  }
}
