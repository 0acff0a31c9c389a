package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.wsp.service.adminpack.SvcAdminPackDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Only the InstallPack action takes input: the pack arrives as the raw request body. Every other
 * action leaves the dialog untouched.
 */
public class SvcAdminPackReader extends HInitParams {

  /**
   * Initialisation des params du dialogue
   */
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pReq, String pDirectContent) throws Exception {
    // On connait le type de dialogue
    SvcAdminPackDialog dialog = (SvcAdminPackDialog)pDialog;
    // On suit l'action "InstallPack"
    if(pDialog.hGetCdAction().equals("InstallPack")) {
      // Le pack est transmis dans le corps de la requête.
      dialog.setParamStream(pReq.getInputStream());
    }
  }

}
