package eu.velvevo.wsp.service.gen;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres du service de génération d'un wsp : refUri (l'item racine), codeGen, uriSubInst ; le
 * corps de la requête pour UpdateExtrasInfos.
 */
public class SvcWspGenReader extends ReaderParamsBase {

  public static final SvcWspGenReader SINGLETON = new SvcWspGenReader();

  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcWspGenDialog vDialog = (SvcWspGenDialog) pDialog;
    vDialog.setParamRefUri(pRequest.getParameter("refUri"));
    vDialog.setParamCodeGen(pRequest.getParameter("codeGen"));
    vDialog.setParamUriSubInst(pRequest.getParameter("uriSubInst"));
    // The request body is taken only for UpdateExtrasInfos. Other actions leave the stream unset
    // and never read the body.
    if (SvcWspGenDialog.CDACTION_UpdateExtrasInfos.equals(vDialog.getCdAction())) {
      vDialog.setParamExtrasInfos(pRequest.getInputStream());
    }
  }

}
