/*
 * Sends no body: logs the dialog's error message when one is set, and sets the HTTP status from
 * its error code.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.m.bdp.service.viewobject.HSDialogViewObject;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Publie le message d'erreur du dialogue et renvoie son code d'erreur.
 *
 */
public class HViewObject_Error extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    HSDialogViewObject vDialog = (HSDialogViewObject)pDialog;
    if (vDialog.hGetErrorMessage() != null) {
      LogMgr.publishMessage(vDialog.hGetErrorMessage());
    }
    // The code is passed unchanged, so the dialog must hold a usable HTTP status value.
    pResp.setStatus(vDialog.hGetErrorCode());
  }

}
