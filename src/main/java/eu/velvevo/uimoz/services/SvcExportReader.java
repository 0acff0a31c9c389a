/*
 * Copies the refUri, scope and format request parameters into the export dialog. Each setter runs
 * only when its parameter is present, so a missing parameter leaves the dialog's existing value
 * unchanged. No value is checked or converted here, and the dialog is cast again for each setter.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.wsp.service.export.SvcExportDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcExportReader extends HInitParams {

  /**
   * Request parameter names are public so other code can build matching requests.
   */
  public static final String PARAM_REFURI = "refUri";
  public static final String PARAM_SCOPE = "scope";
  public static final String PARAM_FORMAT = "format";

  /**
   * Initialisation des params du dialogue
   */
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pReq, String pDirectContent) throws Exception {
    // Uri de la ressource
    String sUri = pReq.getParameter(PARAM_REFURI);
    if(sUri != null) {
      ((SvcExportDialog)pDialog).setParamRefUri(sUri);
    }

    String sCodeScope = pReq.getParameter(PARAM_SCOPE);
    if(sCodeScope != null) {
      ((SvcExportDialog)pDialog).setParamScope(sCodeScope);
    }
    
    String sCodeFormat = pReq.getParameter(PARAM_FORMAT);
    if(sCodeFormat != null) {
      ((SvcExportDialog)pDialog).setParamFormat(sCodeFormat);
    }
  }
}
