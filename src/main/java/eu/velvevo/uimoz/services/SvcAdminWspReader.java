package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.fw.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Each action reads its own request parameter, parsed as CDM into a map. Actions not listed here
 * read nothing.
 */
public class SvcAdminWspReader extends HInitParams {

  /**
   * Initialisation des params du dialogue
   */
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pReq, String pDirectContent) throws Exception {
    // On connait le type de dialogue
    SvcAdminWspDialog dialog = (SvcAdminWspDialog)pDialog;
    String cdAction = pDialog.hGetCdAction();

    if(cdAction.equals("CreateWsp")) {
      
      // params de création
      String sMapParams = pReq.getParameter("createParams");
      // If the parameter is absent, the dialog's params are left unset; the request body is still
      // read as the wsp metadata.
      if(sMapParams != null) {
        Map <String, Object> cfgWsp = (Map) CdmObjectBuilder.parseCdm(sMapParams);
        dialog.setParamWspParams(cfgWsp);
      }

      // Les métadonnées du wsp, lues dans le corps de la requête
      dialog.setParamWspMeta(pReq.getInputStream());
    }
    
    else if(cdAction.equals("UpdateWspProps")) {

      // params de mise à jour
      String sMapParams = pReq.getParameter("updateParams");
      if(sMapParams != null) {
        Map <String, Object> cfgWsp = (Map) CdmObjectBuilder.parseCdm(sMapParams);
        dialog.setParamWspParams(cfgWsp);
      }
    }
    else if(cdAction.equals("DeleteWsp")) {
      
      // params
      String sMapParams = pReq.getParameter("deleteParams");
      if(sMapParams != null) {
        Map <String, Object> cfgWsp = (Map) CdmObjectBuilder.parseCdm(sMapParams);
        dialog.setParamWspParams(cfgWsp);
      }
    }
    
    else if(cdAction.equals("UpdateWspType")) {
      // Les métadonnées mises à jour du wsp, lues dans le corps de la requête
      dialog.setParamWspMeta(pReq.getInputStream());
    }
    
  }

}
