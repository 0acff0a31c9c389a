package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée de service dont le texte est une query string désignant un dialogue ou un service (et
 * ses arguments) : la valeur est le résultat de celui-ci, recalculé à chaque lecture. Un agent ne
 * se désigne pas depuis un service.
 */
public class WDonneeResultatDynamique implements IServiceData {

  public static final String PARAM_AGENT = "agent";
  public static final String PARAM_SERVICE = "service";
  public static final String PARAM_DIALOGUE = "dialogue";
  public static final String PARAM_ARGUMENTS = "arguments";

  protected String fContent = "";

  protected transient HParamsQueryString fParams = null;

  protected String fMime = null;

  public IComputedData compute(IHDialog pDialog, Object pContext, Object pContextDefault, boolean pDebug) throws Exception {
    return xGetResultat(pDialog, pContextDefault);
  }

  public int getLevel() {
    return 3;
  }

  public String getString(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    return xGetResultat(pDialog, pContextDefault).getString();
  }

  public Node getNode(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    return xGetResultat(pDialog, pContextDefault).getNode();
  }

  public String getMime(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    return fMime != null ? fMime : xGetResultat(pDialog, pContextDefault).getMime();
  }

  public boolean isResRef(IHDialog pDialog, Object pContext, Object pContextDefault) {
    return false;
  }

  public String getUrlRes(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  public void writeValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    xGetResultat(pDialog, pContextDefault).writeValue(pWriter);
  }

  public void wSetValue(IWService pService, String pValue, ISrcNode pSource) {
    fContent = pValue == null ? "" : pValue;
    fParams = null;
  }

  public void wSetValueParRef(IWService pService, ISrcNode pRef) {
    throw LogMgr.newException("Une donnée de type 'resultat-dynamique' ne se déclare pas par référence.");
  }

  public boolean wSetValueParSaxHandler(IWService pService, FragmentSaxHandlerBase pSaxHandler, ISrcNode pNode) {
    return false;
  }

  public void wSetMime(String pMime) {
    fMime = pMime == null ? null : pMime.intern();
  }

  /**
   * Résultat du dialogue ou du service désigné (le premier paramètre présent décide), NULL s'il
   * n'en produit pas. Sans paramètre "arguments", le contexte par défaut sert d'arguments.
   */
  protected IComputedData xGetResultat(IHDialog pDialog, Object pContextDefault) throws Exception {
    if (fParams == null) fParams = new HParamsQueryString(fContent);
    Object vArguments = fParams.hGetValue(PARAM_ARGUMENTS);
    if (vArguments == null) vArguments = pContextDefault;
    if (fParams.hGetValue(PARAM_AGENT) != null) throw LogMgr.newException("Impossible d'accéder à un agent dans le contexte de service.");
    String vCible = fParams.hGetValue(PARAM_DIALOGUE);
    if (vCible == null) vCible = fParams.hGetValue(PARAM_SERVICE);
    if (vCible == null) return IComputedData.NULL;
    IHDialog vDialog = pDialog.hGoTo(vCible);
    if (vDialog instanceof IWSDialog) {
      IWService vService = ((IWSDialog) vDialog).hGetService();
      if (vService instanceof IWServiceAvecResultat) {
        IComputedData vResultat = ((IWServiceAvecResultat) vService).hGetResultat(vDialog, vArguments);
        if (vResultat != null) return vResultat;
      }
    }
    return IComputedData.NULL;
  }
}
