/*
 * Copies the refUri, cdGen and uriSubInst request parameters into the generation commit dialog.
 * Each value is set only when the request carries it, so absent parameters leave the dialog
 * untouched. The strings are passed on exactly as received, without validation.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.wsp.service.gencommit.SvcGenCommitDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcGenCommitReader extends HInitParams {

  /**
   * Public request parameter names; requests must use exactly these keys for values to reach the
   * dialog.
   */
  public static final String PARAM_REFURI = "refUri";
  public static final String PARAM_CDGEN = "cdGen";
  public static final String PARAM_URISUBINST = "uriSubInst";

  /**
   * Initialisation des params du dialogue
   */
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pReq, String pDirectContent) throws Exception {
    // Uri de l'instance cible
    String sUri = pReq.getParameter(PARAM_REFURI);
    if(sUri != null) {
      ((SvcGenCommitDialog)pDialog).setRefUri(sUri);
    }
    String cdGen = pReq.getParameter(PARAM_CDGEN);
    if(cdGen != null) {
      ((SvcGenCommitDialog)pDialog).setCdGen(cdGen);
    }
    String uriSubInst = pReq.getParameter(PARAM_URISUBINST);
    if(uriSubInst != null) {
      ((SvcGenCommitDialog)pDialog).setUriSubInst(uriSubInst);
    }
  }
}
