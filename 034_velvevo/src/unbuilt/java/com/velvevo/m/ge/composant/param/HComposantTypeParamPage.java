package com.velvevo.m.ge.composant.param;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IWADonnee;

/**
 * Component type for a parameter page, holding subpages and content data templates.
 */
public class HComposantTypeParamPage extends HComposantType {

  /**
   * Defaults to IWADonnee.NULL when the loader finds no matching element.
   */
  protected IWADonnee fSubPages = IWADonnee.NULL;
  protected IWADonnee fContent = IWADonnee.NULL;
  
	private static final long serialVersionUID = -23265377538530895L;

	public IWADonnee hGetSubPages() {
	  return fSubPages;
	}

	public IWADonnee hGetContent() {
	  return fContent;
	}

  /**
   * Setters are protected so only the loader in this package fills them.
   */
  protected void xSetSubPages(IWADonnee subPages) {
    fSubPages = subPages;
  }

  protected void xSetContent(IWADonnee content) {
    fContent = content;
  }

  @Override
  protected Class xGetClassComposant() {
    return WComposantParamPage.class;
  }
}
