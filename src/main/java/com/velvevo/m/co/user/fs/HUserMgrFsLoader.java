package com.velvevo.m.co.user.fs;

import eu.velvevo.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

public class HUserMgrFsLoader extends UniverseSubLoaderBase{

	/** UserMgr en cours traité */
	protected UserMgrFs fCurrentUserMgr = null;
	
	/**
	 * Construit un sous-loader de déclaration du userMgrFs.
	 */
	public HUserMgrFsLoader() {
	}
	
	/**
	 * Création du userMgr sur l'élément racine.
	 */
	@Override
	protected boolean xStartElement(String uri, String localName, String name, Attributes atts) throws Exception {
		// Every element is reported as interpreted.
		boolean startEltInterpreted = true;
		// The user manager is created and registered with the universe only on the root element.
		if (isRootElt()) {
			fCurrentUserMgr = new UserMgrFs(fUniverse, false, false);
			fUniverse.wSetUserMgr(fCurrentUserMgr);
		}
		return startEltInterpreted;
	}
	
}
