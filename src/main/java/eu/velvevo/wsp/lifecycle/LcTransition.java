package eu.velvevo.wsp.lifecycle;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.user.IUser;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transition déclarée d'un {@link LifeCycle} : ses états de départ (tous si aucun n'est donné), son
 * état cible (l'état reste inchangé s'il n'est pas donné), la permission qu'elle demande et ses
 * actions.
 * <br>L'exécution donne d'abord le nouvel état à l'item (l'état quitté va dans son historique), puis
 * exécute les actions dans l'ordre de leur déclaration, l'item étant la variable "itemSrcNode" du
 * dialogue ; une action qui retourne false interrompt les suivantes. Une action qui appelle une autre
 * transition (CallTransitionAction) voit donc l'item dans l'état cible.
 */
public class LcTransition implements ILcTransition {

  protected LifeCycle fLifeCycle;

  protected String fCode;

  protected Set<String> fFromStates;

  protected String fTargetState;

  protected String fPermCode;

  protected List<ILcAction> fActions = new ArrayList<ILcAction>();

  /**
   * @param pFromStates états de départ, null pour tous.
   * @param pPermCode code de la permission demandée (permissions du wsp), null pour aucune.
   */
  public LcTransition(LifeCycle pLifeCycle, String pCode, String[] pFromStates, String pTargetState, String pPermCode) {
    fLifeCycle = pLifeCycle;
    fCode = pCode;
    // null means every state. An empty array gives an empty set, and the transition is then never
    // available.
    fFromStates = pFromStates != null ? new HashSet<String>(Arrays.asList(pFromStates)) : null;
    fTargetState = pTargetState;
    fPermCode = pPermCode;
  }

  @Override
  public String getCodeTransition() {
    return fCode;
  }

  public boolean isAvailableFrom(String pState) {
    return fFromStates == null || fFromStates.contains(pState);
  }

  public void addAction(ILcAction pAction) {
    fActions.add(pAction);
  }

  @Override
  public void checkPerms(IWspSrc pItem) throws Exception {
    // A null permission code means no check at all.
    if (fPermCode == null) return;
    IHWorkspace vWsp = pItem.getWorkspace();
    IPermission vPerm = vWsp.getPermissionMgr().getIfExist(fPermCode);
    // A permission code that is declared but not found on the wsp is an error, not a pass.
    if (vPerm == null) throw LogMgr.newException("Permission '%s' of life cycle transition '%s' not found on wsp %s", fPermCode, fCode, vWsp.hGetCodeWorkspace());
    vWsp.checkPermission(vPerm, pItem);
  }

  @Override
  public void executeTransition(IWspSrc pItem, IDialog pDialog) throws Exception {
    IDialog vDialog = pDialog != null ? pDialog : fLifeCycle.newDialog(pItem);
    // Set before the state change and the actions, so that every action finds the item.
    vDialog.setVar("itemSrcNode", pItem);
    // Without a target state, the item keeps its state and only the actions run.
    if (fTargetState != null) {
      ILifeCycleAspect vLc = pItem.getAspect(ILifeCycleAspect.TYPE);
      if (vLc == null) throw LogMgr.newException("Item '%s' has no life cycle state for transition '%s'.", pItem.getSrcUri(), fCode);
      IUser vUser = vDialog.getContextUser();
      // With no context user, the new state is recorded with a null account.
      vLc.updateLc(fTargetState, System.currentTimeMillis(), vUser != null ? vUser.getAccount() : null, true, null);
    }
    for (ILcAction vAction : fActions) {
      // Stops at the first action that returns false. The new state and the actions already run
      // are not undone.
      if (!vAction.execAction(vDialog)) break;
    }
  }

  @Override
  public String toString() {
    // When any state is allowed, the from-states print as "null".
    return "LcTransition " + fCode + " " + fFromStates + " -> " + fTargetState;
  }
}
