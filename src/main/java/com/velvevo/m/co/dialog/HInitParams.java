package com.velvevo.m.co.dialog;

import eu.velvevo.universe.execframe.httpservlet.IReaderHttpRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres d'entrée d'un dialogue, lus dans la requête HTTP : l'objet que le dialogue retourne
 * par getParamsInitializer() et que le connecteur applique après cdaction et param.
 */
public abstract class HInitParams implements IReaderHttpRequest, IHInitParamsServlet {

  /**
   * Lit dans la requête les paramètres propres au dialogue.
   * @param pDialog le dialogue à initialiser.
   * @param pRequest la requête.
   * @param pResiduPath la fin du chemin de l'url après le code du service (ou l'identifiant de
   *          l'agent), null s'il n'y en a pas.
   */
  @Override
  public abstract void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception;

  /**
   * Par défaut les paramètres complètent l'initialisation du dialogue : le connecteur lit aussi
   * cdaction et param.
   */
  @Override
  public boolean isInitFromServletFullyHandled() {
    // With false, the connector reads cdaction and param before calling initDialogFromServlet. A
    // subclass that reads them itself returns true.
    return false;
  }

  /**
   * Lecture demandée par le connecteur de l'ancienne génération : la même que initDialogFromServlet.
   */
  @Override
  public void hInitFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // The IHInitParamsServlet default goes the other way: its initDialogFromServlet calls
    // hInitFromServlet. Overriding both here keeps the two methods from calling each other
    // endlessly.
    initDialogFromServlet(pDialog, pRequest, pResiduPath);
  }

  @Override
  public boolean hIsInitFromServletTotalManage() {
    // The same reversal of the interface default: the old name answers from the new one.
    return isInitFromServletFullyHandled();
  }
}
