/*
 * Turns a versions dialog into a bare HTTP status. An error on the dialog gives 500, with the
 * error logged and written as XML; a successful Create gives 200; other actions get no explicit
 * status.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.versions.SvcVersionsDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcVersionsSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcVersionsDialog vDialog = (SvcVersionsDialog) pDialog;
    String vCdAction = vDialog.hGetCdAction();
    if (vDialog.getError() != null) {
      sendError(vDialog, pReq, pResp);
      return;
    }
    // Create sends no body, only the status.
    if (vCdAction.equals("Create")) {
      pResp.setStatus(200);
    }
  }
  
  /**
   * The status is set before the writer is obtained, so it goes out with the headers; the XML
   * writer is closed in finally even if writing the error fails.
   */
  protected void sendError(SvcVersionsDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    pResp.setStatus(500);
    if (pDialog.getError() != null) {
      LogMgr.publishMessage(pDialog.getError());
      IXmlWriter vXmlWriter = hGetXmlWriterUTF8(pResp, true);
      try {
        pDialog.getError().writeAsXmlFormat(vXmlWriter, true);
      } finally {
        vXmlWriter.close();
      }
    }
  }
}
