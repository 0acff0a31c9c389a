/*
 * Shows an error page with the HTML form of the error's log message. With a dialog, the page is
 * resolved through the dialog's universe and the dialog is passed on for follow-up. Without one,
 * the root error page is used.
 */
package com.velvevo.i.co.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.IHLogMessage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HPageErreur {
  public static final String KEY_DIALOG = "dialog";
  public static final String KEY_MESSAGE = "message";
  
  public static String sPage = "/erreur.jsp";
  public static String sPageUnivers = "/erreur.jsp";
  
  /** Affichage d'une erreur avec rattachement au dialog pour permettre la suite : retour vers un service, ...
   * 
   * @param pThrowable
   * @param pDialog
   * @param pRequest
   * @param pResponse
   */
  public static final void hForward(Throwable pThrowable, IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) {
    // No dialog means no universe to resolve the page, so the plain overload handles it.
    if (pDialog == null) {
      HPageErreur.hForward(pThrowable, pRequest, pResponse);
    } else {
      IHLogMessage tMsg = HLogMgr.hGetMessage(pThrowable);
      // Published before forwarding, so the error is logged even if no page can be shown.
      HLogMgr.hPublishMessage(tMsg);
      pRequest.setAttribute(KEY_MESSAGE, tMsg.hGetHtml());
      try {
        IWUnivers tUniv = pDialog.hGetUnivers();
        pRequest.setAttribute(KEY_DIALOG, pDialog);
        pRequest.getRequestDispatcher(tUniv.hGetContextExecHttpServlet().hGetUrlJsp(HPageErreur.sPage)).forward(pRequest, pResponse);
      } catch (Exception e2) {
        try {
          // Last resort at the fixed root path; if this also fails the error is dropped silently.
          pRequest.getRequestDispatcher("/erreur.jsp").forward(pRequest, pResponse);
        } catch (Exception e4) {
        }
      }
    }
  }
  
  
  /** Affichage d'une erreur
   * 
   * @param pThrowable
   * @param pRequest
   * @param pResponse
   */
  public static final void hForward(Throwable pThrowable, HttpServletRequest pRequest, HttpServletResponse pResponse) {

    try { 
      IHLogMessage tMsg = HLogMgr.hGetMessage(pThrowable);
      HLogMgr.hPublishMessage(tMsg);
      pRequest.setAttribute(KEY_MESSAGE, tMsg.hGetHtml());
      // Dispatched as given, with no universe path resolution; failures are logged and not
      // rethrown.
      pRequest.getRequestDispatcher(HPageErreur.sPage).forward(pRequest, pResponse);
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Echec au forward de la page d'erreur '" + HPageErreur.sPage + "'.");
    }
  }
  
}
