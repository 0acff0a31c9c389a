package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.gencommit.SvcGenCommitDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcGenCommitSender extends SenderHttpResponseBase {

  
  /**
   * Génération de la réponse à la requète :<br>
   */
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pRes) throws Exception {
    // On connait le type de dialogue
    SvcGenCommitDialog dialog = (SvcGenCommitDialog)pDialog;
    String cdAction = dialog.hGetCdAction();
    // Erreur ?
    if(dialog.getError() != null) {
      sendError(dialog, pReq, pRes);
      return;
    }
    // On suit l'action "Commit"
    if(cdAction.equals("Commit")) {
      // Commit answers 200 with an empty body. Other actions set no status here.
      pRes.setStatus(HttpServletResponse.SC_OK);
    }
  }
  
  /**
   * Envoit de l'erreur (ds erreur de servlet)
   */
  protected void sendError(SvcGenCommitDialog pDialog, HttpServletRequest pReq, HttpServletResponse pRes) {
    pRes.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    // Checked again so sendError stays valid when called without a prior check.
    if(pDialog.getError() != null) {
      LogMgr.publishMessage(pDialog.getError());
    }
  }
  
}
