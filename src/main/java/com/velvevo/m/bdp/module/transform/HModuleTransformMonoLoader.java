/*
 * Parses the configuration of a single-output transformation module. A "module" element reuses or
 * creates and registers the module for its code. It then sets fTransform to a new parameter set of
 * the type named by the "transform" attribute. Each later "param" element puts its "code"/"valeur"
 * pair into that set, so parameters must come after their module element.
 */
package com.velvevo.m.bdp.module.transform;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.co.transform.HTransformParams;

import org.xml.sax.Attributes;

public class HModuleTransformMonoLoader extends HModuleLoader {

	public static final String TAG_MODULE_ATT_TRANSFORM = "transform";
	public static final String TAG_PARAM = "param";
	public static final String TAG_PARAM_ATT_KEY = "code";
	public static final String TAG_PARAM_ATT_VALUE = "valeur";

	protected HModuleTransformMono fModule = null;
	
	@Override
	protected boolean xStartElement(String pUri,String pLocalName,String pQName,Attributes pAtt)throws Exception {
    if("module".equals(pLocalName)) {
    	String codeModule = pAtt.getValue("code");
	  	IHModule module = fItemType.hGetModule(codeModule);
	  	if(module instanceof HModuleTransformMono) {
	  		fModule = (HModuleTransformMono)module;
	  	}else {
	  		fModule = new HModuleTransformMono(fItemType, codeModule);
	  		fItemType.wSetModule(codeModule, fModule);
	  	}
    	String codeTransform = pAtt.getValue(TAG_MODULE_ATT_TRANSFORM);
    	// This replaces the parameter set even when the module is reused, so params from an
    	// earlier module element are discarded.
    	fModule.fTransform = HTransformParams.hNewParamsTransformOfType(codeTransform);
    }else if(TAG_PARAM.equals(pLocalName)) {
    	fModule.fTransform.hPut(pAtt.getValue(TAG_PARAM_ATT_KEY), pAtt.getValue(TAG_PARAM_ATT_VALUE));
    }else {
      // Elements other than module and param return false, whereas the RELAX NG loader returns
      // true for every element.
      return false;
    }
    return true;
  }

	@Override
	public boolean hIsActiveForRepository() {
		return false;
	}
	  
	  
	

}
