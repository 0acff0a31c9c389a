/*
 * Extends the workspace source reader: after the superclass sets the reference URI or URI list,
 * the privateUri parameter is copied onto the private-folder dialog, as null when absent.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.wsp.service.privatefolder.SvcPrivateFolderDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcPrivateFolderReader extends SvcWspSrcReader {

  public final static String PARAM_PRIVATEURI = "privateUri";
  
  public SvcPrivateFolderReader() {
  }

  @Override
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // The superclass runs first and casts the dialog to SvcWspSrcDialog, so the dialog passed in
    // must satisfy both casts.
    super.initDialogFromServlet(pDialog, pRequest, pResiduPath); 
    ((SvcPrivateFolderDialog)pDialog).setParamPrivateUri(pRequest.getParameter(PARAM_PRIVATEURI));
  }
}
