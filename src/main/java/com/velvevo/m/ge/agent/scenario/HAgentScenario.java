/*
 * Scenario agent that treats the codes listed by its WComposantScenario as linked child agents and
 * uses HDialogScenario as its dialog class. Linking and materialization both reuse the given
 * dialog when it is an IWADialog and otherwise create one with hNewDialog, then ask the component
 * for codes. The scenario is never rejected and is skipped when its title is empty. It counts as
 * materialized only when its first linked agent is an outline agent that reports itself
 * materialized.
 */
package com.velvevo.m.ge.agent.scenario;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.agent.IWAgentLinker;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.HAgentExport;
import com.velvevo.m.ge.agent.IWAgentOutline;
import com.velvevo.m.ge.composant.scenario.WComposantScenario;

import java.util.Arrays;
import java.util.List;

public class HAgentScenario extends HAgentExport implements
  IWAgentComputor,
  IWAgentLinker,
  IWAgentOutline {

  /**
   * Constructeur
   * 
   * @param aComposant Le composant associé à l'agent
   * @param aInst L'instance qui détient l'agent
   */
  public HAgentScenario(IWComposant aComposant, IWInstFormation aInst) {
    super(aComposant, aInst);
  }

  @Override
  public IWAgent[] hGetAgentsLies(IHDialog aDialog, Object aRefCalcul) throws Exception {
    IWAgent[] result = null;
    List<String> list = null;
    IWADialog wAgentDialog = null;
    if (aDialog instanceof IWADialog) {
      wAgentDialog = (IWADialog) aDialog;
    } else {
      wAgentDialog = (IWADialog)hNewDialog(aDialog);
    }
    list = Arrays.asList(((WComposantScenario) fComposant).hGetCodesAgentsLies(this, wAgentDialog));
    // An empty code list returns the shared NOCHILDREN value instead of a new empty array.
    if (list.size() == 0) return IWAgentLinker.NOCHILDREN;
    result = new IWAgent[list.size()];
    for (int i = 0; i < result.length; i++) {
      String codAgent = list.get(i);
      // Null or empty codes leave a null slot, so the result keeps one slot per code and callers
      // may meet null entries.
      if (codAgent != null && codAgent.length() > 0) {
        result[i] = hGetAgentParRef(codAgent);
      }
    }
    return result;
  }


  @Override
  protected Class xGetClassDialog() {
    return HDialogScenario.class;
  }

  @Override
  public boolean isRejected(IHDialog aDialog) throws Exception {
    return false;
  }

  @Override
  public boolean isSkipped(IHDialog aDialog) throws Exception {
    // Skipping depends only on the title text evaluated for this dialog: "" means skipped.
    return hGetIntitule(aDialog).length() == 0;
  }
  @Override
  public boolean isMaterialized(IHDialog aDialog) throws Exception {
    List<String> list = null;
    IWADialog wAgentDialog = null;
    if (aDialog instanceof IWADialog) {
      wAgentDialog = (IWADialog) aDialog;
    } else {
      wAgentDialog = (IWADialog)hNewDialog(aDialog);
    }
    list = Arrays.asList(((WComposantScenario) fComposant).hGetCodesAgentsLies(this, wAgentDialog));
    // Only the first linked code is checked, and an unresolved or non-outline first agent gives
    // false.
    if (list.size() > 0) {
      IWAgent child = hGetAgentParRef(list.get(0));
      if (child != null && child instanceof IWAgentOutline) return ((IWAgentOutline) child).isMaterialized(aDialog);
    }
    return false;
  }
}
