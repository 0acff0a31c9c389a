package eu.velvevo.universe.execframe.httpservlet;

import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Fills a dialog from an HTTP request. When isInitFromServletFullyHandled returns false, the
 * normal dialog initialisation circuit must still be followed.
 */
public interface IReaderHttpRequest {

  /**
   * Initialise le dialogue à partir de la requête.
   * @param pDialog le dialogue à initialiser avec des informations de la requete http.
   * @param pReq la requete.
   * @param pAgentId l'identifiant d'instance de l'agent ciblé.
   * @throws Exception
   */
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pReq, String pAgentId) throws Exception;
  
  /**
   * Indique si l'initialisation du dialogue à partir de la requête a été gérée seule, ou si le dialogue doit passer dans le circuit d'initialisation normal. 
   * @return si true, l'initialisation via la requete est prise en charge exclusivement. Sinon le circuit d'initialisation du dialogue doit être suivi.
   */
  public boolean isInitFromServletFullyHandled();
}
