package com.velvevo.m.co.dialog;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres d'un dialogue sans initialiseur propre : ils sont tous gardés, par nom, avec leurs
 * valeurs telles que la requête (ou la query string) les donne.
 */
public class HInitParamsGeneric implements IHInitParamsServlet, IHInitParamsQS {

  /** Nom du paramètre vers le tableau de ses valeurs. */
  protected Map fParams = new HashMap();

  /** Lit tous les paramètres de la requête ; cdaction et param restent lus par le connecteur. */
  @Override
  public void hInitFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // getParameterMap maps each name to a String[]. Every parameter is kept, including cdaction
    // and param.
    hInitFromMap(pDialog, pRequest.getParameterMap());
  }

  @Override
  public boolean hIsInitFromServletTotalManage() {
    return false;
  }

  /** Ajoute les paramètres (nom vers tableau de valeurs) ; un nom déjà lu prend les nouvelles valeurs. */
  @Override
  public void hInitFromMap(IHDialog pDialog, Map pParams) throws Exception {
    // Names already read take the new values. Values that are not String[] are accepted, and
    // hGetParams wraps them.
    fParams.putAll(pParams);
  }

  /**
   * @return la première valeur du paramètre, null s'il est absent.
   */
  public String hGetParam(String pName) {
    String[] vValues = hGetParams(pName);
    // An empty value array gives null, the same as an absent parameter.
    return (vValues != null && vValues.length > 0) ? vValues[0] : null;
  }

  /**
   * @return les valeurs du paramètre, null s'il est absent.
   */
  public String[] hGetParams(String pName) {
    Object vValue = fParams.get(pName);
    // A stored array is returned as is, so writing to it changes the kept values. Any other value
    // is wrapped through toString: an Integer 5 gives {"5"}.
    if (vValue == null || vValue instanceof String[]) return (String[]) vValue;
    return new String[] { vValue.toString() };
  }
}
