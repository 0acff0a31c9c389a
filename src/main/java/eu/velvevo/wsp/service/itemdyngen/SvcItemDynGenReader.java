package eu.velvevo.wsp.service.itemdyngen;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres du service : refUri (le noeud, "#id" pour un sous-item), codeGen, genProps (objet
 * json des propriétés du générateur), qs (query string passée au générateur). La page à générer est
 * la fin du chemin de l'url, sinon le paramètre pathPage.
 */
public class SvcItemDynGenReader extends ReaderParamsBase {
  public static final SvcItemDynGenReader SINGLETON = new SvcItemDynGenReader();

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcItemDynGenDialog vDialog = (SvcItemDynGenDialog) pDialog;
    vDialog.setParamRefUri(pRequest.getParameter("refUri"));
    vDialog.setParamCodeGen(pRequest.getParameter("codeGen"));
    String vGenProps = pRequest.getParameter("genProps");
    // A missing or empty genProps leaves the generator properties unset. Otherwise the value is
    // parsed as JSON and must be an object, since the result is cast to a map.
    if (vGenProps != null && vGenProps.length() > 0) {
      vDialog.setParamGenProps((Map<String, Object>) new JsonParser().parseValue(vGenProps));
    }
    // A residual path wins over the pathPage parameter, even when it is empty.
    vDialog.setParamPathPage(pResidualPath != null ? pResidualPath : pRequest.getParameter("pathPage"));
    vDialog.setParamQueryString(pRequest.getParameter("qs"));
  }
}
