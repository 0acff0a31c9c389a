package com.velvevo.m.co.service;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.HDialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.IHInitParamsQS;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.fw.log.LogMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Base des dialogues de service.
 * <br>L'action "GoTo" renvoie vers le dialogue désigné par le paramètre (voir {@link #hGoTo(String)}).
 */
public abstract class HSDialog extends HDialog implements IWSDialog {

  public static final String CDACTION_GOTO = "GoTo";

  protected IWService fService = null;

  public HSDialog(IWService pService) {
    fService = pService;
  }

  @Override
  public final IWService hGetService() {
    return fService;
  }

  @Override
  public IWUnivers hGetUnivers() {
    return fService.hGetUnivers();
  }

  /**
   * Par défaut l'accès au service demande un utilisateur authentifié.
   */
  @Override
  public boolean hNeedAuthentification() {
    return true;
  }

  /** Url du service dans son univers. */
  public final String hGetUrlInUnivers() {
    return fService.hGetUrn();
  }

  /**
   * Seule la première valeur de cdaction et de param est retenue ; l'ensemble des paramètres est
   * ensuite transmis à l'initialiseur IHInitParamsQS du dialogue s'il en a un.
   */
  @Override
  public final void hInitFromQueryString(String pQueryString) throws Exception {
    Map<String, String[]> vParams = HParamsQueryString.hParseQueryString(pQueryString);
    String[] vValues = vParams.get("cdaction");
    if (vValues != null) hSetCdAction(vValues[0]);
    vValues = vParams.get("param");
    if (vValues != null) hSetParam(vValues[0]);
    Object vInit = hGetParamsInitializer(IHInitParamsQS.class);
    if (vInit instanceof IHInitParamsQS) ((IHInitParamsQS) vInit).hInitFromMap(this, vParams);
  }

  /**
   * Traite l'action GoTo : le paramètre est l'url du dialogue vers lequel renvoyer. Les autres
   * actions gardent ce dialogue.
   */
  @Override
  protected IHDialog xExecute() throws Exception {
    if (CDACTION_GOTO.equals(hGetCdAction())) return hGoTo(fParam1);
    return this;
  }

  /**
   * Dialogue désigné par l'url, initialisé par la query string qui la suit éventuellement :
   * <ul>
   * <li>/u/service : un service de l'univers ;</li>
   * <li>/s/service : un service de la prescription du service courant ;</li>
   * <li>/p/idPrescription/service : un service d'une prescription de l'univers ;</li>
   * <li>/i/idInstance/@agent(/@agent)* : un agent d'une instance, les agents intermédiaires formant
   * la hiérarchie du dialogue.</li>
   * </ul>
   */
  @Override
  public final IHDialog hGoTo(String pUrl) throws Exception {
    String vQueryParams = null;
    String vUrl = pUrl;
    int vQPidx = pUrl.indexOf('?');
    if (vQPidx >= 0) {
      vQueryParams = pUrl.substring(vQPidx + 1);
      vUrl = pUrl.substring(0, vQPidx);
    }
    if (vUrl.startsWith("/u/")) {
      IWService vService = hGetUnivers().hGetService(vUrl.substring("/u/".length()));
      if (vService == null) throw LogMgr.newException("L'url d'accès '%s' ne pointe sur aucun service de l'univers.", pUrl);
      return xNewServiceDialog(vService, vQueryParams);
    } else if (vUrl.startsWith("/s/")) {
      IWPrescription vPresc = fService.hGetPrescription();
      if (vPresc == null) throw LogMgr.newException("L'url '%s' est utilisée dans un contexte qui ne possède pas de prescription en cours. Utiliser à la place une url de la forme '/p/idPrescription/codeService'.", pUrl);
      IWService vService = vPresc.hGetService(vUrl.substring("/s/".length()));
      if (vService == null) throw LogMgr.newException("L'url d'accès '%s' ne pointe sur aucun service de la prescription en cours.", pUrl);
      return xNewServiceDialog(vService, vQueryParams);
    } else if (vUrl.startsWith("/p/")) {
      StringTokenizer vSt = new StringTokenizer(vUrl.substring("/p/".length()), "/");
      String vCdPrescription = vSt.nextToken();
      IWPrescription vPresc = hGetUnivers().hGetContenuMgr().hGetPrescription(vCdPrescription);
      if (vPresc == null) throw LogMgr.newException("La prescription de code '%s' définie dans l'url '%s' n'existe pas.", vCdPrescription, pUrl);
      IWService vService = vSt.hasMoreTokens() ? vPresc.hGetService(vSt.nextToken()) : null;
      if (vService == null) throw LogMgr.newException("L'url d'accès '%s' ne pointe sur aucun service de la prescription '%s'.", pUrl, vCdPrescription);
      return xNewServiceDialog(vService, vQueryParams);
    } else if (vUrl.startsWith("/i/")) {
      String vAgentUrl = vUrl.substring("/i/".length());
      int vIdx = vAgentUrl.indexOf('/');
      if (vIdx < 0) throw LogMgr.newException("L'url d'accès '%s' semble mal formée.", pUrl);
      String vCdInstance = vAgentUrl.substring(0, vIdx);
      IWInstFormation vInstance = hGetUnivers().hGetInstancesMgr().hGetInstanceById(vCdInstance);
      if (vInstance == null) throw LogMgr.newException("L'instance d'ID '%s' définie dans l'url '%s' n'existe pas.", vCdInstance, pUrl);
      vAgentUrl = vAgentUrl.substring(vIdx + 1);
      if (!vAgentUrl.startsWith("@")) throw LogMgr.newException("L'url d'accès '%s' semble mal formée. Un agent principal '@xxx' doit être déclaré après l'identifiant de l'instance.", pUrl);
      IWAgent vAgent = vInstance.hGetAgentRoot();
      List<IWAgent> vHier = new ArrayList<IWAgent>();
      vIdx = vAgentUrl.indexOf("/@");
      while (vIdx >= 0) {
        vAgent = xGetAgent(vAgent, vAgentUrl.substring(0, vIdx), pUrl);
        vHier.add(vAgent);
        vAgentUrl = vAgentUrl.substring(vIdx + 1);
        vIdx = vAgentUrl.indexOf("/@");
      }
      vAgent = xGetAgent(vAgent, vAgentUrl, pUrl);
      IWADialog vDialog = vAgent.hNewDialog(this);
      vDialog.hSetHier(vHier);
      if (vQueryParams != null) vDialog.hInitFromQueryString(vQueryParams);
      return vDialog;
    }
    throw LogMgr.newException("L'url '%s' est mal formée : elle ne commence par aucun préfixe reconnu (/u, /s, /p, /i) dans un dialogue avec un service.", pUrl);
  }

  /** Statut de la destination du générateur du dialogue (IGenerator.STATUSDEST_*) : 0, aucun générateur. */
  public int hGetEtatGenerateur() {
    return 0;
  }

  /** Traces nouvelles du dialogue : aucune. */
  public String hGetNewTraces() {
    return "";
  }

  @Override
  public String toString() {
    return "Dialogue du service=[" + fService + "]; Class=" + getClass().getName();
  }

  protected IWSDialog xNewServiceDialog(IWService pService, String pQueryParams) throws Exception {
    IWSDialog vDialog = pService.hNewDialog(this);
    if (pQueryParams != null) vDialog.hInitFromQueryString(pQueryParams);
    return vDialog;
  }

  private static IWAgent xGetAgent(IWAgent pFrom, String pRef, String pUrl) throws Exception {
    IWAgent vAgent = pFrom.hGetAgentParRef(pRef);
    if (vAgent == null) throw LogMgr.newException("L'agent '%s' de l'url '%s' est introuvable.", pRef, pUrl);
    return vAgent;
  }
}
