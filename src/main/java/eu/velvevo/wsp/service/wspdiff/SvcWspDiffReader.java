package eu.velvevo.wsp.service.wspdiff;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres du service wspDiff : baseRefUri (l'item de base), candidateWsp (le wsp candidat, celui
 * de base par défaut), candidateRefUri (l'item candidat ou une référence "special:...", l'item de
 * base par défaut).
 */
public class SvcWspDiffReader extends ReaderParamsBase {

  public static final SvcWspDiffReader SINGLETON = new SvcWspDiffReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    // Absent parameters are passed on as null. The task reader behaves differently: it skips
    // absent parameters and leaves the dialog's value as it was.
    SvcWspDiffDialog vDialog = (SvcWspDiffDialog) pDialog;
    vDialog.setParamBaseRefUri(pRequest.getParameter("baseRefUri"));
    vDialog.setParamCandidateWsp(pRequest.getParameter("candidateWsp"));
    vDialog.setParamCandidateRefUri(pRequest.getParameter("candidateRefUri"));
  }
}
