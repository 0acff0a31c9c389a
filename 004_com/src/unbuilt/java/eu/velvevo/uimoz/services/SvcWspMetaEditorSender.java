/*
 * Writes the meta-editor dialog's result as an HTTP response. A message exception stored on the
 * dialog becomes status 500 and a logged message, with no body. Otherwise the response is typed as
 * UTF-8 XML, and for GetNewEditor and GetUpdateEditor the editor DOM document is serialized
 * straight to the response output stream.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.IHDialog;
import org.apache.xml.serialize.XMLSerializer;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.wspmetaeditor.SvcWspMetaEditorDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SvcWspMetaEditorSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcWspMetaEditorDialog vDialog = (SvcWspMetaEditorDialog) pDialog;
    if (vDialog.getMessageException() != null) {
      pResp.setStatus(500);
      LogMgr.publishMessage(vDialog.getMessageException());
    }
    else {
      hSetContentType(pResp, "text/xml; charset=UTF-8");
      try {
        String vCdAction = pDialog.hGetCdAction();
        // Only these two actions produce a body; every other action code, CreateWsp among them,
        // gets status 500 and a log entry.
        if (vCdAction.equals("GetNewEditor") || vCdAction.equals("GetUpdateEditor")) {
          Document vDocEditor = vDialog.getEditor();
          XMLSerializer vSer = new XMLSerializer();
          vSer.setOutputByteStream(pResp.getOutputStream());
          vSer.asDOMSerializer().serialize(vDocEditor);
        }
        else {
          pResp.setStatus(500);
          LogMgr.publishException("SvcWspMetaEditor : cdAction %s unknown.", vCdAction);
        }
      } catch (Exception e) {
        pResp.setStatus(500);
        LogMgr.publishException(e);
      }
    }
  }

}
