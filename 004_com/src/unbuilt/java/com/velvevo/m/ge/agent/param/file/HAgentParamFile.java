/*
 * Parameter-entry agent that keeps the stored-value behaviour of HAgentParamEntry and differs only
 * by returning HDialogParamFile as its dialog class.
 */
package com.velvevo.m.ge.agent.param.file;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.param.HAgentParamEntry;

public class HAgentParamFile extends HAgentParamEntry {
  public HAgentParamFile(IWComposant aComposant, IWInstFormation aInst) {
    super(aComposant, aInst);
  }

  @Override
  protected Class xGetClassDialog() {
    return HDialogParamFile.class;
  }



}
