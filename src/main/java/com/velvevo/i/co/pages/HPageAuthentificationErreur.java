package com.velvevo.i.co.pages;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HPageAuthentificationErreur {
  
  /**
   * This is the same JSP as HPageAuthentification, so both pages read the same attribute keys.
   */
  public static String sPage = "/authentif.jsp";
  
  public static final String KEY_UNIVERS = "univers";
  public static final String KEY_ACCOUNT = "account";
  public static final String KEY_PASSWORD = "password";
  public static final String KEY_URI_DESTINATION = "uri_destination";
  public static final String KEY_MESSAGE = "message";
  
  /** L'utilisateur a effectué une tentative d'authentification qui a échouée, on le redespale vers une forward à la page d'authentification
   * en précisant un message d'erreur.
   * 
   * @param pUniv
   * @param pUrlDestination
   * @param pRequest
   * @param pResponse
   * @throws Exception
   */
  public static final void hForward(IWUnivers pUniv, String pAccount, String pPassword, String pUrlDestination, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    try {
        pRequest.setAttribute(KEY_UNIVERS, pUniv);
        // A null account or password becomes an empty string, so the JSP always receives a
        // non-null value.
        pRequest.setAttribute(KEY_ACCOUNT, (pAccount != null) ? pAccount : "");
        pRequest.setAttribute(KEY_PASSWORD, (pPassword != null) ? pPassword : "");
        // A fixed message key, not a text; the JSP decides how it is displayed.
        pRequest.setAttribute(KEY_MESSAGE, "erreur_connection");
        pRequest.setAttribute(KEY_URI_DESTINATION, pUrlDestination);
        pRequest.getRequestDispatcher(pUniv.hGetContextExecHttpServlet().hGetUrlJsp(HPageAuthentificationErreur.sPage)).forward(pRequest, pResponse);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec au forward de la page " + HPageAuthentificationErreur.sPage);
    }
  }

  
}
