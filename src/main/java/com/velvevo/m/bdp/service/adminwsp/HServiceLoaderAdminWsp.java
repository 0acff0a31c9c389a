/*
 * Reads the XML definition of a workspace administration service. The root tag creates and
 * initialises a WServiceAdminWsp under its code attribute, and a codeServiceRepository tag sets
 * that service's repository code. The root tag must come before that tag, since the tag writes to
 * the service the root created.
 */
package com.velvevo.m.bdp.service.adminwsp;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderAdminWsp extends HServiceLoader{
	public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";
	
	@Override
	protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean vResult = true;
		if (pLocalName.equals(fTagRoot)){
			String vCode = pAttributes.getValue("code");
			if (vCode != null) {
				try {
					fCurrentService = new WServiceAdminWsp();
					fCurrentService.wInit(fUnivers, vCode);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, "Le chargement du service '"+ vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
				}
			} else {
				HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '"+"code"+"'.");
			}
		} else if (TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
		  ((WServiceAdminWsp)fCurrentService).fCodeServiceRepos = xNewDonnee(pAttributes);
		} else {
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return vResult;
	}
}
