/*
 * Fills a workspace meta-editor dialog from the servlet request, choosing by the dialog's action
 * code which inputs to read. GetNewEditor takes only the parsed createParams parameter. CreateWsp
 * takes both that map and the request body as the meta spec. UpdateWspType, IsMigrationNeeded and
 * MigrateUpdateWspType take only the body, and any other action leaves the dialog unchanged.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.fw.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.wsp.service.wspmetaeditor.SvcWspMetaEditorDialog;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcWspMetaEditorReader extends HInitParams {
  @Override
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcWspMetaEditorDialog vDialog = (SvcWspMetaEditorDialog) pDialog;
    String vCdAction = pDialog.hGetCdAction();
    // The action code is compared by calling equals on it, so it must be non-null when this reader
    // runs.
    if (vCdAction.equals("GetNewEditor")) {
      String vCdm = pRequest.getParameter("createParams");
      if (vCdm != null) {
        // createParams is optional; when it is absent the dialog's parameter map is not set. Its
        // text is parsed by CdmObjectBuilder and the result is cast to a string map.
        vDialog.setParamWspParams((Map<String, String>) CdmObjectBuilder.parseCdm(vCdm));
      }
    }
    else if (vCdAction.equals("CreateWsp")){
      String vCdm = pRequest.getParameter("createParams");
      if (vCdm != null) {
        vDialog.setParamWspParams((Map<String, String>) CdmObjectBuilder.parseCdm(vCdm));
      }
      // The request body is passed as a stream and is not read here.
      vDialog.setParamWspMetaSpec(pRequest.getInputStream());
    }
    else if (vCdAction.equals("UpdateWspType") || vCdAction.equals("IsMigrationNeeded") ||  vCdAction.equals("MigrateUpdateWspType")) {
      vDialog.setParamWspMetaSpec(pRequest.getInputStream());   
    }
  }
}
