/*
 * Writes the outcome of a wspDiff dialog to the HTTP response. When the dialog holds an error, the
 * response is a 500 built from it. Otherwise it is a UTF-8 XML document with one change element
 * for each entry in the dialog's change list.
 */
package eu.velvevo.wsp.service.wspdiff;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse du service wspDiff : une erreur en 500, sinon les différences en xml
 * (&lt;diff identical="..."&gt;&lt;change type basePath baseValue candidatePath candidateValue/&gt;...).
 */
public class SvcWspDiffSender extends SenderHttpResponseBase {

  public static final SvcWspDiffSender SINGLETON = new SvcWspDiffSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcWspDiffDialog vDialog = (SvcWspDiffDialog) pDialog;
    // The error check comes first, so a failed dialog never starts an XML body.
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    pResp.setContentType("text/xml; charset=UTF-8");
    IXmlWriter vWriter = getXmlWriterUTF8(pResp, true);
    try {
      vWriter.writeStartTag("diff");
      // identical is true only when the change list is empty. For example, an empty list gives a
      // diff element with identical true and no children.
      vWriter.writeAttribute("identical", String.valueOf(vDialog.getChanges().isEmpty()));
      vWriter.writeEndOpenTag();
      for (SvcWspDiffDialog.Change vChange : vDialog.getChanges()) {
        vWriter.writeStartTag("change");
        vWriter.writeAttribute("type", vChange.fType);
        // Each of the four path and value attributes is written only when it is non-null. A change
        // whose base side is null therefore carries only type and the candidate attributes.
        if (vChange.fBasePath != null) vWriter.writeAttribute("basePath", vChange.fBasePath);
        if (vChange.fBaseValue != null) vWriter.writeAttribute("baseValue", vChange.fBaseValue);
        if (vChange.fCandidatePath != null) vWriter.writeAttribute("candidatePath", vChange.fCandidatePath);
        if (vChange.fCandidateValue != null) vWriter.writeAttribute("candidateValue", vChange.fCandidateValue);
        vWriter.writeEndEmptyTag();
      }
      vWriter.writeCloseTag("diff");
    } finally {
      vWriter.close();
    }
  }
}
