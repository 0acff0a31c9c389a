/*
 * Fills an SvcDrfDialog's refUris from a servlet request or a parameter map. Both paths read the
 * single value under refUris and split it on tab characters. An absent parameter leaves the
 * dialog's list unset, so the dialog then processes no nodes.
 */
package eu.velvevo.wsp.service.drf;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class SvcDrfReader extends ReaderParamsBase {

  /**
   * Holds no per-request state, so one instance serves every dialog as the default initializer.
   */
  public static final SvcDrfReader SINGLETON = new SvcDrfReader();

  public final static String PARAM_REFURIS = "refUris";

  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcDrfDialog vDialog = (SvcDrfDialog) pDialog;
    initParamRefUris(vDialog, pRequest);
  }

  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {
    SvcDrfDialog vDialog = (SvcDrfDialog) pDialog;
    // Map values are String arrays; only the first element is read.
    String[] vValues = (String[]) pMap.get(PARAM_REFURIS);
    String vRefUris = vValues != null && vValues.length > 0 ? vValues[0] : null;
    if (vRefUris != null) {
      List<String> vList = new ArrayList<String>();
      // StringTokenizer drops empty tokens, so a value of a, two tabs, then b gives [a, b], and a
      // value of only tabs gives an empty list, which targets the vRootWsp node.
      StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
      while (vTok.hasMoreTokens()) {
        vList.add(vTok.nextToken());
      }
      vDialog.setParamRefUris(vList);
    }
  }

  /**
   * Returns the parsed list, or null without touching the dialog when the parameter is absent.
   */
  protected List<String> initParamRefUris(SvcDrfDialog pDialog, HttpServletRequest pRequest) {
    String vRefUris = pRequest.getParameter(PARAM_REFURIS);
    if (vRefUris != null) {
      List<String> vList = new ArrayList<String>();
      StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
      while (vTok.hasMoreTokens()) {
        vList.add(vTok.nextToken());
      }
      pDialog.setParamRefUris(vList);
      return vList;
    }
    return null;
  }

}
