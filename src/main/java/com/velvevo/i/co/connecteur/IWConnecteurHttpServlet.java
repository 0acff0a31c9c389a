package com.velvevo.i.co.connecteur;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Connecteur entre le contexte d'execution http-servlet et les dialogues : création d'un dialogue
 * à partir de la requête, puis transmission du dialogue exécuté à sa page résultat.
 */
public interface IWConnecteurHttpServlet {

  /** Attribut de la requête portant le dialogue vers sa page résultat. */
  public static final String ATT_DIALOGUE = "dialogue";

  /**
   * Crée et initialise le dialogue d'un agent pour l'utilisateur.
   */
  public IWADialog hCreateDialogFromServlet(IWAgent pAgent, IWUser pUser, HttpServletRequest pRequest) throws Exception;

  /**
   * Crée et initialise le dialogue d'un service pour l'utilisateur.
   * @param pResiduPath la fin du chemin de l'url après le code du service, null s'il n'y en a pas.
   */
  public IWSDialog hCreateDialogFromServlet(IWService pService, IWUser pUser, HttpServletRequest pRequest, String pResiduPath) throws Exception;

  /**
   * Envoie le résultat du dialogue : une page résultat donnée par son chemin reçoit la requête
   * (le dialogue dans l'attribut "dialogue"), une IHPageResultatServlet écrit la réponse.
   */
  public default void hForward(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    // Unlike HPageDialog.hForward, this tests the String case first and sends an empty path to the
    // dispatcher as is.
    Object vPage = pDialog.hGetPageResultat();
    if (vPage instanceof String) {
      // The attribute is set before the forward so that the target page can read the dialog.
      pRequest.setAttribute(ATT_DIALOGUE, pDialog);
      pRequest.getRequestDispatcher((String) vPage).forward(pRequest, pResponse);
    } else if (vPage instanceof IHPageResultatServlet) {
      ((IHPageResultatServlet) vPage).hExecute(pDialog, pRequest, pResponse);
    } else {
      // A null result page also ends here, because null is an instance of neither type. The
      // exception is thrown, not only logged.
      throw HLogMgr.hNewException("Le dialogue " + pDialog + " n'a pas de page résultat (" + vPage + ").");
    }
  }
}
