/*
 * Front end whose rights come from a fixed value given at construction instead of from the backend
 * element. Children created by wGetChild inherit the same value.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSourceServer;

public class WSourceRelFrontEndWithRights extends WSourceRelFrontEnd{
        
  protected int fRights = 255;

  
  public WSourceRelFrontEndWithRights(IHSourceServer aBackEnd, String aBackEndUri, int aRights){
    super(aBackEnd, aBackEndUri);
    fRights = aRights;
  }

  public WSourceRelFrontEndWithRights(IHSourceServer aBackEnd, String aBackEndUri, IHAliasResolver aAliasResolver, int aRights){
    super(aBackEnd, aBackEndUri, aAliasResolver);
    fRights = aRights;
  }

  protected IWSourceRel wGetChild(String aChildName) throws Exception {
    // Uses the same child URI rule as the parent class, but the child is another rights front end
    // carrying fRights.
    return new WSourceRelFrontEndWithRights(fBackEnd, new StringBuffer(fBackEndUri.length()+1+aChildName.length()).append(fBackEndUri).append('/').append(aChildName).toString(), fRights).wInit(fStockSpace, this);
  }

  public int hGetRights() throws Exception {
    return fRights;
  }
}
