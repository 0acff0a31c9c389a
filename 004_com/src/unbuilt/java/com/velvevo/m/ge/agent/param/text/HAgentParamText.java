/*
 * Parameter-entry agent that keeps the stored-value behaviour of HAgentParamEntry and differs only
 * by returning HDialogParamText as its dialog class.
 */
package com.velvevo.m.ge.agent.param.text;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.param.HAgentParamEntry;

public class HAgentParamText extends HAgentParamEntry {
  public HAgentParamText(IWComposant aComposant, IWInstFormation aInst) {
    super(aComposant, aInst);
  }

  @Override
  protected Class xGetClassDialog() {
    return HDialogParamText.class;
  }



}
