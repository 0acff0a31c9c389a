package eu.velvevo.wsp.service.drf;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse du service des brouillons (Commit, Revert) : statut 200 sans contenu, ou statut 500 avec
 * le message de l'erreur du dialogue.
 */
public class SvcDrfSender extends SenderHttpResponseBase {

  public static final SvcDrfSender SINGLETON = new SvcDrfSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // The cast assumes a SvcDrfDialog. Any dialog error gives a 500 carrying its message;
    // otherwise a bare 200 with no body is sent.
    SvcDrfDialog vDialog = (SvcDrfDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    sendSimpleStatus(HttpServletResponse.SC_OK, pResp);
  }
}
