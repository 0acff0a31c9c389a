package com.velvevo.m.co.univers;

import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

/**
 * Base for SAX loaders that work on a universe, which must be set through hSetUnivers before use.
 */
public abstract class HMgrLoader extends HExtraitSaxHandler {
   
  protected IWUnivers fUnivers = null;
   
  public void hSetUnivers (IWUnivers aUnivers) {
    this.fUnivers = aUnivers;
  }
  
}
