/*
 * Holds the servlet's input parameters as public string fields, filled from an HTTP request by
 * initDialogFromServlet; a field stays null when its parameter is absent, and a given sub-instance
 * URI replaces the passed module with one derived from it.
 */
package com.velvevo.m.bdp.service.tabpresc;

import com.velvevo.m.bdp.univers.support.HInstanceDefBase;
import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Les paramètres d'entrée de la servlet. Ils peuvent être incomplets : le module est alors déduit de l'uri de la sous-instance.
 */
public class HParamEntreeTabPresc extends HInitParams {
  /**
   * Request parameter names read by initDialogFromServlet, each stored in the field with the
   * matching suffix below.
   */
  public static final String PARAM_MODULE    = "module";
  public static final String PARAM_INFOMODULES = "infoModules";
  public static final String PARAM_GENMODE   = "mode";
  public static final String PARAM_GENSKIN   = "skin";
  public static final String PARAM_GENLANG   = "lang";
  public static final String PARAM_GENUSER   = "user";
  public static final String PARAM_URIAGT    = "uriagt";
  public static final String PARAM_URISUBINST  = "uriSubInst";
  public static final String PARAM_DESTPATH  = "destPath";
  
  /**
   * Null until initDialogFromServlet runs.
   */
  public String               fModule        = null;
  public String               fInfoModules  = null;
  public String               fGenMode       = null;
  public String fGenSkin      = null;
  public String fGenLang      = null;
  public String fGenUser      = null;
  public String fDestPath     = null;
  public String fUriAgt       = null;
  public String fUriSubInst   = null;
  
  /**
   * Initialisation des paramètres à partir de la requête HTTP.
   */
  @Override
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // getParameter yields null for a missing parameter, so callers must check each field before
    // use.
    fModule     = pRequest.getParameter(PARAM_MODULE);
    fInfoModules = pRequest.getParameter(PARAM_INFOMODULES);
    fGenMode    = pRequest.getParameter(PARAM_GENMODE);
    fGenSkin    = pRequest.getParameter(PARAM_GENSKIN);
    fGenLang    = pRequest.getParameter(PARAM_GENLANG);
    fGenUser    = pRequest.getParameter(PARAM_GENUSER);
    fUriAgt     = pRequest.getParameter(PARAM_URIAGT);
    fUriSubInst = pRequest.getParameter(PARAM_URISUBINST);
    // The sub-instance URI takes precedence: with module=x&uriSubInst=u, fModule ends up as the
    // module derived from u, not x.
    if (fUriSubInst != null) {
      fModule = HInstanceDefBase.getCdGenFromUriSubInst(fUriSubInst);
    }
    fDestPath = pRequest.getParameter(PARAM_DESTPATH);
  }
}
