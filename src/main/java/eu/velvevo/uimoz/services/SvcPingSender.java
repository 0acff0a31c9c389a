/*
 * Answers a ping dialog with status 200 and the plain-text body ok on success, or with status 481
 * and the dialog's error written as XML when the dialog holds one.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.core.service.ping.SvcPingDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcPingSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcPingDialog vDialog = (SvcPingDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError(vDialog, pReq, pResp);
      return;
    }

    pResp.setStatus(200);
    hSetContentType(pResp, "text/plain; charset=UTF-8");
    Writer vWriter = hGetWriterUTF8(pResp);
    vWriter.write("ok");
    vWriter.close();
  }

  protected void sendError(SvcPingDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Unlike the other senders' error paths, this one publishes no log entry; the error reaches
    // only the client, as XML.
    pResp.setStatus(481);
    if (pDialog.getError() != null) {
      IXmlWriter vWriter = hGetXmlWriterUTF8(pResp, true);
      pDialog.getError().writeAsXmlFormat(vWriter, true);
      vWriter.close();
    }
  }
}
