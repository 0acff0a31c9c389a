/*
 * Parameter agent whose only addition to HAgentParamEntry is naming HDialogParamText as its dialog
 * class; construction passes straight to the parent.
 */
package com.velvevo.m.ge.agent.param.text;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.param.HAgentParamEntry;

public class HAgentParamText extends HAgentParamEntry {

  public HAgentParamText(IWComposant pComposant, IWInstFormation pIForm) {
    super(pComposant, pIForm);
  }

  protected Class xGetClassDialog() {
    return HDialogParamText.class;
  }
}
