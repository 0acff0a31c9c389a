/*
 * Looks up the status of the source element named by the agent's file parameter, after resolving
 * the stored value to a URL.
 */
package com.velvevo.m.ge.agent.param.file;

import com.velvevo.m.ge.agent.param.HDialogParamEntry;
import com.velvevo.s.co.source.IHSourceElem;

public class HDialogParamFile extends HDialogParamEntry{

  public int hGetFileStatus () throws Exception {
    String vVal = ((HAgentParamFile)fAgent).hGetParamValue(this);
    if (vVal.length() > 0){
      String vUrl = hGetUnivers().hGetContenuMgr().hResolveUrl(vVal,fAgent);
      IHSourceElem vSrc = hGetUnivers().hGetEspace("Source").hFindElemByPath(vUrl);
      return vSrc.hGetStatus();
    }
    // An empty parameter value gives -1 without any lookup.
    return -1;
  }
  
}
