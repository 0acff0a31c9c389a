/*
 * File parameter-entry type whose only added behaviour is naming WComposantParamFile as the
 * component class to create.
 */
package com.velvevo.m.ge.composant.param.file;

import com.velvevo.m.ge.composant.param.HComposantTypeParamEntry;

public class HComposantTypeParamFile extends HComposantTypeParamEntry{

	private static final long serialVersionUID = -2326537758530895L;

	 @Override
	  protected Class xGetClassComposant() {
	    return WComposantParamFile.class;
	  }

}
