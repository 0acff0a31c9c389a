package com.velvevo.m.co.user.fs;

import eu.velvevo.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

/**
 * Sous-loader de déclaration du plus ancien gestionnaire d'utilisateurs, {@link HUserMgrFs} : les acteurs
 * {@link WUserFs} de l'espace Acteur (ac/[compte]/acdef.xml, mot de passe en clair).<br>
 * &lt;usermgr type="com.velvevo.m.co.user.fs.HUserMgrFsPlainLoader"/&gt;
 */
public class HUserMgrFsPlainLoader extends UniverseSubLoaderBase {

	/** UserMgr en cours traité */
	protected HUserMgrFs fCurrentUserMgr = null;

	/**
	 * Création du userMgr sur l'élément racine.
	 */
	@Override
	protected boolean xStartElement(String uri, String localName, String name, Attributes atts) throws Exception {
		// The manager is created and registered with the universe only on the root element; nested
		// elements create nothing.
		if (isRootElt()) {
			fCurrentUserMgr = new HUserMgrFs(fUniverse);
			fUniverse.wSetUserMgr(fCurrentUserMgr);
		}
		return true;
	}

}
