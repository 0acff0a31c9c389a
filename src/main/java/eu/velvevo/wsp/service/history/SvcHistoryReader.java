package eu.velvevo.wsp.service.history;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Lit les paramètres du dialogue d'historique : refUriLive (le noeud live), refUriHist (la version
 * à restaurer) et refUris (les noeuds à restaurer ou à supprimer, séparés par des tabulations). Un
 * paramètre absent laisse la valeur du dialogue inchangée.
 */
public class SvcHistoryReader extends ReaderParamsBase {

  public static final SvcHistoryReader SINGLETON = new SvcHistoryReader();

  public final static String PARAM_REFURILIVE = "refUriLive";
  public final static String PARAM_REFURIHIST = "refUriHist";
  public final static String PARAM_REFURIS = "refUris";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcHistoryDialog vDialog = (SvcHistoryDialog) pDialog;
    String vRefUri = pRequest.getParameter(PARAM_REFURILIVE);
    if (vRefUri != null) vDialog.setParamRefUriLive(vRefUri);
    vRefUri = pRequest.getParameter(PARAM_REFURIHIST);
    if (vRefUri != null) vDialog.setParamRefUriHist(vRefUri);
    String vRefUris = pRequest.getParameter(PARAM_REFURIS);
    if (vRefUris != null) {
      List<String> vList = new ArrayList<String>();
      StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
      while (vTok.hasMoreTokens()) {
        vList.add(vTok.nextToken());
      }
      vDialog.setParamSrcUris(vList);
    }
  }
}
