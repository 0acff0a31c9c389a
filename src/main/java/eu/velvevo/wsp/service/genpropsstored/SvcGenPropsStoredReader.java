/*
 * Copies the srcRef and codeGenStack request parameters into the dialog, and only for SaveGenProps
 * also passes the request body as the properties stream. One shared instance serves every dialog
 * and holds no fields.
 */
package eu.velvevo.wsp.service.genpropsstored;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

public class SvcGenPropsStoredReader extends ReaderParamsBase {

  public static final SvcGenPropsStoredReader SINGLETON = new SvcGenPropsStoredReader();

  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcGenPropsStoredDialog vDialog = (SvcGenPropsStoredDialog) pDialog;
    vDialog.setParamSrcRef(pRequest.getParameter("srcRef"));
    vDialog.setParamCodeGenStack(pRequest.getParameter("codeGenStack"));
    if (vDialog.getCdAction().equals(SvcGenPropsStoredDialog.CDACTION_SaveGenProps)) {
      vDialog.setParamGenProps(pRequest.getInputStream());
    }
  }

}
