package eu.velvevo.wsp.lifecycle;

import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;

import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cycle de vie déclaré : un état par défaut et des transitions ({@link LcTransition}) par code.
 * Une transition n'est disponible que depuis ses états de départ ; l'état courant d'un item est
 * celui de son aspect {@link com.velvevo.src.feature.lifecycle.ILifeCycleAspect}, l'état par défaut
 * s'il n'en a reçu aucun.
 */
public class LifeCycle implements ILifeCycle {

  /** Code, dans les wsp, du service qui porte ce cycle de vie ; null s'il n'est porté par aucun. */
  protected String fSvcCode;

  protected String fDefaultState = null;

  /**
   * LinkedHashMap keeps the transitions in declaration order.
   */
  protected Map<String, LcTransition> fTransitions = new LinkedHashMap<String, LcTransition>();

  public LifeCycle(String pSvcCode) {
    fSvcCode = pSvcCode;
  }

  @Override
  public String getDefaultState(IWspSrc pItem) {
    return fDefaultState;
  }

  public void setDefaultState(String pDefaultState) {
    fDefaultState = pDefaultState;
  }

  /** Etat courant de l'item : l'état par défaut s'il n'en a reçu aucun. */
  public String getCurrentState(IWspSrc pItem) throws Exception {
    String vState = SrcFeatureLifeCycle.getLcState(pItem);
    // An empty state counts as no state, so the default state applies.
    return (vState == null || vState.length() == 0) ? getDefaultState(pItem) : vState;
  }

  @Override
  public ILcTransition getTransition(IWspSrc pItem, String pCodeTransition, IDialog pDialog) throws Exception {
    LcTransition vTransition = fTransitions.get(pCodeTransition);
    if (vTransition == null) return null;
    // Unknown codes and codes not available from the current state both give null; callers cannot
    // tell them apart.
    return vTransition.isAvailableFrom(getCurrentState(pItem)) ? vTransition : null;
  }

  /** Ajoute une transition (une transition de même code est remplacée). */
  public void addTransition(LcTransition pTransition) {
    // A replaced transition keeps its first position in the iteration order.
    fTransitions.put(pTransition.getCodeTransition(), pTransition);
  }

  /**
   * Nouveau dialogue pour une transition exécutée sans dialogue : un dialogue du service de l'item
   * qui porte ce cycle de vie, pour l'utilisateur courant.
   */
  public IDialog newDialog(IWspSrc pItem) throws Exception {
    // Without a service code, vSvc is null and the exception below names 'null'.
    IWspService vSvc = fSvcCode != null ? pItem.getWorkspace().getService(fSvcCode) : null;
    if (vSvc == null) throw LogMgr.newException("Aucun service de cycle de vie '%s' pour exécuter une transition sur '%s'.", fSvcCode, pItem.getSrcUri());
    // The service must be a SvcBase, or the cast throws ClassCastException.
    IDialog vDialog = ((SvcBase) vSvc).newDialog();
    // Sans dialogue appelant, la transition s'exécute pour l'utilisateur courant.
    if (vDialog.getContext() instanceof Context) ((Context) vDialog.getContext()).setContextUser(ThreadUser.getUser());
    return vDialog;
  }
}
