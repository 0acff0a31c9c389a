/*
 * Fills an admin workspace dialog from a servlet request: after the parent reader's setup, the
 * CheckWspOnPath and ChangePaths actions also copy the contentPath and genPath request parameters
 * onto the dialog.
 */
package eu.velvevo.uimoz.wspfs.services;

import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.uimoz.services.SvcAdminWspReader;
import eu.velvevo.wspfs.service.adminwspfs.SvcAdminWspFsDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminWspFsReader extends SvcAdminWspReader {

  @Override
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pReq, String pAgentId) throws Exception {
    super.initDialogFromServlet(pDialog, pReq, pAgentId);
    // A dialog of any other type makes this cast throw ClassCastException.
    SvcAdminWspFsDialog adminDialog = (SvcAdminWspFsDialog)pDialog;
    String cdAction = pDialog.hGetCdAction();
    if(cdAction.equals("CheckWspOnPath") ||  cdAction.equals("ChangePaths")) {
      // getParameter gives null for an absent parameter, so the setters may receive null.
      adminDialog.setParamContentPath(pReq.getParameter("contentPath"));
      adminDialog.setParamGenPath(pReq.getParameter("genPath"));
    }
  }
}
