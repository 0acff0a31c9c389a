/*
 * Hands the search request to the search dialog either as the text of the request parameter or,
 * when that parameter is absent, as the raw request body stream.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.wsp.service.search.SvcSearchDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcSearchReader extends HInitParams {

  public static final String PARAM_REQUEST = "request";

  @Override
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    String vRequest = pRequest.getParameter(PARAM_REQUEST);
    // An empty request parameter still counts as present and is passed on as text; only a missing
    // parameter falls back to the body.
    if (vRequest != null)
      ((SvcSearchDialog) pDialog).setStreamRequest(vRequest);
    else {
      ((SvcSearchDialog) pDialog).setStreamRequest(pRequest.getInputStream());
    }
  }
}
