/*
 * Text parameter-entry type whose only added behaviour is naming WComposantParamText as the
 * component class to create.
 */
package com.velvevo.m.ge.composant.param.text;

import com.velvevo.m.ge.composant.param.HComposantTypeParamEntry;

public class HComposantTypeParamText extends HComposantTypeParamEntry{

	private static final long serialVersionUID = -2326537758530895L;

	 @Override
	  protected Class xGetClassComposant() {
	    return WComposantParamText.class;
	  }

}
