/*
 * Copies servlet request parameters into a SvcSkinPackDialog, choosing which ones to read from the
 * dialog's action. The shared SINGLETON is what the dialog falls back to when the exec frame
 * declares no reader.
 */
package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("rawtypes")
public class SvcSkinPackReader extends ReaderParamsBase {

  public static final SvcSkinPackReader SINGLETON = new SvcSkinPackReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcSkinPackDialog vDialog = (SvcSkinPackDialog) pDialog;
    // skinPackId is read for every action and is null when absent.
    vDialog.setParamId(pRequest.getParameter("skinPackId"));
    String vCdAction = pDialog.getCdAction();
    if (vCdAction.equals(vDialog.CDACTION_Install)) {
      // Install takes the raw request body as the pack stream.
      vDialog.setParamStream(pRequest.getInputStream());
    } else if (vCdAction.equals(vDialog.CDACTION_ListSkinsForSkinClass) || vCdAction.equals(vDialog.CDACTION_GetSkin)
        || vCdAction.equals(vDialog.CDACTION_ListSkinClassesForWspType)) {
      vDialog.setParamWspTypeKey(pRequest.getParameter("wspTypeKey"));
      vDialog.setParamLang(pRequest.getParameter("lang"));
      String vVersion = pRequest.getParameter("version");
      // The version is parsed only when present, so otherwise the dialog's version stays null.
      if (vVersion != null) vDialog.setParamVersion(new ScVersion(vVersion));
    }
  }

}
