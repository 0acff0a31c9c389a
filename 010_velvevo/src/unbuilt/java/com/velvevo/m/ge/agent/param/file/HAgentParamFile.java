/*
 * Binds a parameter agent to HDialogParamFile as its dialog class; construction and all other
 * behaviour come from HAgentParamEntry.
 */
package com.velvevo.m.ge.agent.param.file;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.param.HAgentParamEntry;

public class HAgentParamFile extends HAgentParamEntry {

  public HAgentParamFile(IWComposant pComposant, IWInstFormation pIForm) {
    super(pComposant, pIForm);
  }

  protected Class xGetClassDialog() {
    return HDialogParamFile.class;
  }
}
