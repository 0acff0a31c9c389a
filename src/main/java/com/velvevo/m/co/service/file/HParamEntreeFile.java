package com.velvevo.m.co.service.file;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres d'entrée d'un service fichier : le texte que les actions Write et Append écrivent, pris dans le
 * paramètre "data" de la requête.
 */
public class HParamEntreeFile extends HInitParams {
  public static final String PARAM_DATA = "data";

  /** Texte à écrire, null si la requête n'en porte pas. */
  public String fData = null;

  @Override
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // getParameter gives null when the request has no "data" parameter, so fData stays null; the
    // residual path is not used.
    fData = pRequest.getParameter(PARAM_DATA);
  }
}
