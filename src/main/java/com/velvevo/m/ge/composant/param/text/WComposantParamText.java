/*
 * Text parameter component that takes its default and error data from WComposantParamEntry;
 * hNewAgent pairs it with a formation instance in a new HAgentParamText.
 */
package com.velvevo.m.ge.composant.param.text;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.param.text.HAgentParamText;
import com.velvevo.m.ge.composant.param.WComposantParamEntry;

public class WComposantParamText extends WComposantParamEntry{

  private static final long serialVersionUID = 2445668399446296L;

  public IWAgent hNewAgent(IWInstFormation instFormation) throws Exception {
    return new HAgentParamText(this, instFormation);
  }
  
}
