/*
 * Writes admin workspace results as XML. For CheckWspOnPath, a workspace type found on the dialog
 * produces an infoWsp element with status noActiveWsp wrapping that type's XML; with none found it
 * writes the usual workspace info. Other actions go to the parent sender.
 */
package eu.velvevo.uimoz.wspfs.services;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.uimoz.services.SvcAdminWspSender;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog;
import eu.velvevo.wspfs.service.adminwspfs.SvcAdminWspFsDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminWspFsSender extends SvcAdminWspSender {

  @Override
  protected void treatCdAction(SvcAdminWspDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp, IXmlWriter pWriter) throws Exception {
    // The literal comes first, so a null action code simply falls through to the parent.
    if("CheckWspOnPath".equals(pDialog.hGetCdAction())) {
      WspType wspTypeFound = ((SvcAdminWspFsDialog)pDialog).getWspTypeFound();
      if(wspTypeFound == null) {
        this.writeInfoWsp(pDialog, pWriter);
      } else {
        pWriter.writeStartTag("infoWsp");
        pWriter.writeAttribute("code", pDialog.hGetParam());
        pWriter.writeAttribute("status","noActiveWsp");
        // Ends the opening tag so that the workspace type's XML is written as this element's
        // content.
        pWriter.writeEndOpenTag();
        wspTypeFound.writeXml(pWriter);
        pWriter.writeCloseTag("infoWsp");
      }
    } else {
      super.treatCdAction(pDialog, pReq, pResp, pWriter);
    }
  }
  
}
