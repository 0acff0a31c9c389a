/*
 * Copies refUri and comment from the request onto a versions dialog.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.wsp.service.versions.SvcVersionsDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcVersionsReader extends HInitParams {

  public static final String PARAM_REFURI = "refUri";
  public static final String PARAM_COMMENT = "comment";

  @Override
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcVersionsDialog vDialog = (SvcVersionsDialog) pDialog;
    String vRefUri = pRequest.getParameter(PARAM_REFURI);
    // The comment is read only when refUri is present and is set even when it is null; without
    // refUri neither setter runs.
    if (vRefUri != null){
      vDialog.setRefUri(vRefUri);
      String vComment = pRequest.getParameter(PARAM_COMMENT);
      vDialog.setComment(vComment);
    }
  }
}
