/*
 * Data whose text is a query string naming an agent, a dialogue or a service; each read parses
 * fContent once into fParams, runs the named target and delegates the value, node, mime or output
 * to its result. fParams is a cache derived from fContent and is reset by every wSetValue. The
 * lookup order is fixed: agent first, then dialogue, then service, with IComputedData.NULL when no
 * target is named or the target produces no result. fMime, when set, overrides only the mime.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée de service ou d'agent dont le texte est une query string désignant un agent, un dialogue
 * ou un service (et ses arguments) : la valeur est le résultat de celui-ci, recalculé à chaque
 * lecture. Un agent ne se désigne que depuis un agent.
 */
public class WDonneeResultatDynamique implements IServiceData, IAgentData {

  /**
   * Parameter names read from the query string held in fContent.
   */
  public static final String PARAM_AGENT = "agent";
  public static final String PARAM_SERVICE = "service";
  public static final String PARAM_DIALOGUE = "dialogue";
  public static final String PARAM_ARGUMENTS = "arguments";

  protected String fContent = "";

  /**
   * Built on the first read and reset to null whenever fContent changes; being transient, it is
   * rebuilt after deserialization.
   */
  protected transient HParamsQueryString fParams = null;

  protected String fMime = null;

  /**
   * The target is run again on every call, and the debug flag is ignored.
   */
  public IComputedData compute(IHDialog pDialog, Object pContext, Object pContextDefault, boolean pDebug) throws Exception {
    return xGetResultat(pDialog, pContext, pContextDefault);
  }

  public int getLevel() {
    return 3;
  }

  public String getString(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    return xGetResultat(pDialog, pContext, pContextDefault).getString();
  }

  public Node getNode(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    return xGetResultat(pDialog, pContext, pContextDefault).getNode();
  }

  public String getMime(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    // Without a declared mime, the target is run just to learn its mime type, so this lookup costs
    // a full computation.
    return fMime != null ? fMime : xGetResultat(pDialog, pContext, pContextDefault).getMime();
  }

  public boolean isResRef(IHDialog pDialog, Object pContext, Object pContextDefault) {
    return false;
  }

  public String getUrlRes(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  public void writeValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    xGetResultat(pDialog, pContext, pContextDefault).writeValue(pWriter);
  }

  public void wSetValue(IWService pService, String pValue, ISrcNode pSource) {
    fContent = pValue == null ? "" : pValue;
    fParams = null;
  }

  public void wSetValueParRef(IWService pService, ISrcNode pRef) {
    // A reference is refused when the data is declared, not when it is read.
    throw LogMgr.newException("Une donnée de type 'resultat-dynamique' ne se déclare pas par référence.");
  }

  public boolean wSetValueParSaxHandler(IWService pService, FragmentSaxHandlerBase pSaxHandler, ISrcNode pNode) {
    return false;
  }

  /** Sans état propre au composant : la même donnée sert à tous. */
  public IAgentData wSetComposant(IWComposant pComposant, XPathContext pContext) {
    return this;
  }

  public void wSetValue(IHComposantType pComposantType, String pValue, IHContextDonnee pContext) {
    fContent = pValue == null ? "" : pValue;
    fParams = null;
  }

  public void wSetValueParRef(IHComposantType pComposantType, ISrcNode pRef) {
    throw LogMgr.newException("Une donnée de type 'resultat-dynamique' ne se déclare pas par référence.");
  }

  public boolean wSetValueParSaxHandler(IHComposantType pComposantType, FragmentSaxHandlerBase pSaxHandler, IHContextDonnee pContext) {
    return false;
  }

  public void wSetMime(String pMime) {
    fMime = pMime == null ? null : pMime.intern();
  }

  /**
   * Résultat de l'agent, du dialogue ou du service désigné (le premier paramètre présent décide),
   * NULL s'il n'en produit pas. L'agent se résout depuis l'agent contexte. Sans paramètre
   * "arguments", le contexte par défaut sert d'arguments.
   */
  protected IComputedData xGetResultat(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    // The query string is parsed only once for each value of fContent.
    if (fParams == null) fParams = new HParamsQueryString(fContent);
    Object vArguments = fParams.hGetValue(PARAM_ARGUMENTS);
    // The arguments parameter, when present, replaces the default context as the arguments of the
    // target.
    if (vArguments == null) vArguments = pContextDefault;
    String vAgent = fParams.hGetValue(PARAM_AGENT);
    // Example: with agent=a&dialogue=d, only the agent branch runs and the dialogue is ignored.
    if (vAgent != null) {
      // An agent can only be resolved from an agent context; in a service context this throws.
      if (!(pContext instanceof IWAgent)) throw LogMgr.newException("Impossible d'accéder à un agent dans le contexte de service.");
      return xGetResultatAgent(((IWAgent) pContext).hGetAgentParRef(vAgent), pDialog, vArguments);
    }
    String vCible = fParams.hGetValue(PARAM_DIALOGUE);
    // The dialogue wins over the service, and both names are resolved in the same way through
    // pDialog.hGoTo.
    if (vCible == null) vCible = fParams.hGetValue(PARAM_SERVICE);
    // If no target is named, the result is NULL rather than an error.
    if (vCible == null) return IComputedData.NULL;
    IHDialog vDialog = pDialog.hGoTo(vCible);
    if (vDialog instanceof IWADialog) {
      // The agent runs in the dialogue that was reached, not in the dialogue of the reader.
      return xGetResultatAgent(((IWADialog) vDialog).hGetAgent(), vDialog, vArguments);
    } else if (vDialog instanceof IWSDialog) {
      IWService vService = ((IWSDialog) vDialog).hGetService();
      // A service that produces no result, or returns null, falls through to NULL.
      if (vService instanceof IWServiceAvecResultat) {
        IComputedData vResultat = ((IWServiceAvecResultat) vService).hGetResultat(vDialog, vArguments);
        if (vResultat != null) return vResultat;
      }
    }
    return IComputedData.NULL;
  }

  /** Résultat d'un agent qui en produit un, NULL sinon. */
  protected IComputedData xGetResultatAgent(IWAgent pAgent, IHDialog pDialog, Object pArguments) throws Exception {
    // When an agent implements both interfaces, hGetResultat takes precedence over computeAsData.
    if (pAgent instanceof IWAgentAvecResultat) return ((IWAgentAvecResultat) pAgent).hGetResultat(pDialog, pArguments);
    if (pAgent instanceof IWAgentComputor) return ((IWAgentComputor) pAgent).computeAsData(pDialog, pArguments);
    return IComputedData.NULL;
  }
}
