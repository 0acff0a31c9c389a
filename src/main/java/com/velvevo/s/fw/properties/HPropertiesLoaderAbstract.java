/*
 * Base for properties loaders: holds the parameter string given through hSetParameters and refuses
 * saving by default, with hIsSaveAllowed false and hSave always throwing.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;

public abstract class HPropertiesLoaderAbstract implements IHPropertiesLoader {
  
  /* Attributes */
	String fParameters = null ;
  /* Accessors */
	public String hGetParameters() {
		return fParameters ;
	}
  
	public boolean hIsSaveAllowed() {
		return false ;
	}
		
	public void hSave(IHProperties pProperties, int pLevel) throws Exception {
		throw HLogMgr.hNewException("L'enregistrement des properties n'est pas autorisé avec ce loader : " + this.getClass().getName()) ;
	}
	
	public void hSetParameters(String pParameters) {
		fParameters = pParameters;
	}
}
