/*
 * Holds an agent so that an XPath object can carry it as a value.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

public class XAgent{
  public IWAgent fAgent = null;
  public XAgent(IWAgent $agent){
    fAgent = $agent;
  }
}
