package com.velvevo.i.co.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoi de la page de résultat d'un dialogue. Le résultat (hGetPageResultat) est soit un
 * IHPageResultatServlet qui écrit lui-même la réponse, soit le chemin d'une page (servlet ou jsp) de
 * la webapp, vers laquelle la requête est transmise avec le dialogue dans l'attribut "dialogue".
 */
public class HPageDialog {

  /** Attribut de requête portant le dialogue vers sa page de résultat. */
  public static final String KEY_DIALOGUE = "dialogue";

  /**
   * This does the same dispatch as IWConnecteurHttpServlet.hForward, but it tests
   * IHPageResultatServlet first and refuses an empty path.
   */
  public static final void hForward(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    Object vResultat = pDialog.hGetPageResultat();
    if (vResultat instanceof IHPageResultatServlet) {
      ((IHPageResultatServlet) vResultat).hExecute(pDialog, pRequest, pResponse);
    } else if (vResultat instanceof String && ((String) vResultat).length() > 0) {
      // The attribute is set before the forward so that the target page can read the dialog.
      pRequest.setAttribute(KEY_DIALOGUE, pDialog);
      pRequest.getRequestDispatcher((String) vResultat).forward(pRequest, pResponse);
    } else {
      // This branch is reached for null, for an empty path and for any other type.
      throw HLogMgr.hNewException("Le dialogue " + pDialog.getClass().getName() + " n'a pas de page de résultat envoyable (" + vResultat + ").");
    }
  }
}
