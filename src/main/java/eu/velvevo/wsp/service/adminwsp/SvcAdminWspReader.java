/*
 * Fills a workspace-admin dialog from an HTTP request. A request with a residual path and neither
 * a dialog param nor a cdaction parameter is read as GetRes of that path. Otherwise cdaction and
 * param are copied, and for some actions extra data is parsed from CDM request parameters or read
 * from the request body.
 */
package eu.velvevo.wsp.service.adminwsp;

import eu.velvevo.fw.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminWspReader extends ReaderParamsBase {

  /**
   * Shared instance; the class holds no state of its own.
   */
  public static final SvcAdminWspReader SINGLETON = new SvcAdminWspReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    // On traite le sous-cas où l'on accède à une WspRes par son URL
    SvcAdminWspDialog vDialog = (SvcAdminWspDialog)pDialog;
    if(pResidualPath != null && vDialog.getParam() == null && pRequest.getParameter("cdaction") == null) {
      vDialog.setCdAction("GetRes");
      // Drops the first character, so a residual path such as /a/b gives the param a/b.
      vDialog.setParam(pResidualPath.substring(1));
      return;
    }
    // La fonction par défaut
    vDialog.setCdAction(pRequest.getParameter("cdaction"));
    vDialog.setParam(pRequest.getParameter("param"));

    // Cas particuliers : récupération des données supplémentaires au dialogue.
    final String vCdAction = pDialog.getCdAction();
    if (vCdAction.equals("CreateWsp")) {
      // createParams is optional here; the body stream is passed as the workspace type, together
      // with the normaliseWspType flag.
      if (pRequest.getParameter("createParams") != null) vDialog.setParamWspParams((Map) CdmObjectBuilder.parseCdm(pRequest.getParameter("createParams")));
      vDialog.setParamWspType(pRequest.getInputStream(), Options.isTrue(pRequest.getParameter("normaliseWspType")));
    } else if (vCdAction.equals("CreateWspImport")) {
      if (pRequest.getParameter("createParams") != null) vDialog.setParamWspParams((Map) CdmObjectBuilder.parseCdm(pRequest.getParameter("createParams")));
      // For an import the request body is handed over as the archive.
      vDialog.setParamArchive(pRequest.getInputStream());
    } else if (vCdAction.equals("UpdateWspProps")) {
      // Update and delete actions read their CDM parameters from updateParams or deleteParams
      // respectively.
      vDialog.setParamWspParams((Map) CdmObjectBuilder.parseCdm(pRequest.getParameter("updateParams")));
    } else if (vCdAction.equals("DeleteWsp") || vCdAction.equals("DeletePermanentlyWsp")) { // recup des paramètres de deleteWsp
      vDialog.setParamWspParams((Map) CdmObjectBuilder.parseCdm(pRequest.getParameter("deleteParams")));
    } else if(vCdAction.equals("UpdateWspType") || vCdAction.equals("MigrateUpdateWspType") || vCdAction.equals("IsMigrationNeeded")) {
      // These actions take the workspace type from the request body.
      vDialog.setParamWspType(pRequest.getInputStream(), Options.isTrue(pRequest.getParameter("normaliseWspType")));
    }
  }
  
  @Override
  public boolean isInitFromServletFullyHandled() {
    return true;
  }
}
