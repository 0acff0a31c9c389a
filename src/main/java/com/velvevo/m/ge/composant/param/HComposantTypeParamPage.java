/*
 * Holds the sousPages and contenu data parsed by HCompTypeLoaderParamPage, and names
 * WComposantParamPage as the component class to build from this type.
 */
package com.velvevo.m.ge.composant.param;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;

public class HComposantTypeParamPage extends HComposantType {

  /**
   * Defaults to IAgentData.NULL when the loader finds no matching element.
   */
  protected IAgentData fSubPages = IAgentData.NULL;
  protected IAgentData fContent = IAgentData.NULL;
  
	private static final long serialVersionUID = -23265377538530895L;

	public IAgentData hGetSubPages() {
	  return fSubPages;
	}

	public IAgentData hGetContent() {
	  return fContent;
	}

  /**
   * These protected setters are reached by the loader in the same package, and each call replaces
   * any earlier value.
   */
  protected void xSetSubPages(IAgentData subPages) {
    fSubPages = subPages;
  }

  protected void xSetContent(IAgentData content) {
    fContent = content;
  }

  @Override
  protected Class xGetClassComposant() {
    return WComposantParamPage.class;
  }
}
