/*
 * Parses a viewspace service definition with SAX. The root element's code attribute creates and
 * initialises a WServiceViewSpace, a codeServiceRepository element passes the value built from its
 * attributes to that service, and other elements go to the parent loader. Root failures are logged
 * rather than thrown, so parsing continues.
 */
package com.velvevo.m.bdp.service.viewspace;

import com.velvevo.m.co.service.HServiceLoader;

import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderViewSpace extends HServiceLoader{
	
	public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";
	
	@Override
	protected final boolean xStartElement(String pNsUri, String pLocalName, String pName, Attributes pAtts) throws Exception {
		boolean lReturn = true;
		
		if (isRootElt()) {
			
			String lCode = pAtts.getValue("code");
			if (lCode != null) {
				try {
					fCurrentService = new WServiceViewSpace();
					fCurrentService.wInit(fUnivers, lCode);
				} catch (Exception e) {
					LogMgr.publishException(e, "Le chargement du service '"+lCode+"' a échoué lors de la lecture de la source '"+fCurrentDocSource+"'.");
				}
			} else {
				LogMgr.publishException("Le tag '"+pLocalName+"' du document source ["+fCurrentDocSource+"] n'a pas pas d'attribut '"+"code"+"'.");
			}
		} else if (TAG_CODESERVICE_REPOSITORY  == pLocalName) {
			((WServiceViewSpace)fCurrentService).xSetCodeServiceRepository(xNewDonnee(pAtts));
		} else {
			lReturn = super.xStartElement(pNsUri, pLocalName, pName, pAtts);
		}
		return lReturn;
	}
		
}
