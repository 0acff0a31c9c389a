/*
 * Copies the optional refUriLive and refUriHist request parameters onto a history dialog.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.wsp.service.history.SvcHistoryDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcHistoryReader extends HInitParams {

  public final static String PARAM_REFURILIVE = "refUriLive";
  public final static String PARAM_REFURIHIST = "refUriHist";
  
  @Override
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcHistoryDialog vDialog = (SvcHistoryDialog) pDialog;
    String vRefUri = pRequest.getParameter(PARAM_REFURILIVE);
    // Each setter runs only when its parameter is present, so a missing parameter leaves the
    // dialog's current value unchanged.
    if (vRefUri != null) vDialog.setParamRefUriLive(vRefUri);
    vRefUri = pRequest.getParameter(PARAM_REFURIHIST);
    if (vRefUri != null) vDialog.setParamRefUriHist(vRefUri);
  }
}
