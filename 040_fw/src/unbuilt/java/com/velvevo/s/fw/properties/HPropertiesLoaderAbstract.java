/*
 * Base for properties loaders. It keeps the parameter string, which subclasses in this package
 * read directly, and refuses saving by default, so hSave throws unless a subclass overrides it.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;

public abstract class HPropertiesLoaderAbstract implements IHPropertiesLoader{

  String fParameters=null;

  public String hGetParameters(){
    return fParameters;
  }

  public boolean hIsSaveAllowed(){
    return false;
  }

  public void hSave(IHProperties aProperties, int aLevel) throws Exception{
    throw HLogMgr.hNewException("L'enregistrement des properties n'est pas autoris\u00e9 avec ce loader : "+this.getClass().getName());
  }

  public void hSetParameters(String aParameters){
    fParameters=aParameters;
  }
}
