/*
 * File parameter component that takes its default and error data from WComposantParamEntry;
 * hNewAgent pairs it with a formation instance in a new HAgentParamFile.
 */
package com.velvevo.m.ge.composant.param.file;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.param.file.HAgentParamFile;
import com.velvevo.m.ge.composant.param.WComposantParamEntry;

public class WComposantParamFile extends WComposantParamEntry{

  private static final long serialVersionUID = 2445668399906296L;

  public IWAgent hNewAgent(IWInstFormation instFormation) throws Exception {
    return new HAgentParamFile(this, instFormation);
  }
  
}
