/*
 * Builds a WServiceAdminUser from a service definition parsed with SAX. The root element's code
 * attribute names the service, which is stored in fCurrentService and then initialised with wInit.
 * A failure or a missing code is published to the log instead of thrown. Non-root elements go to
 * the base loader.
 */
package com.velvevo.m.bdp.service.adminuser;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderAdminUser extends HServiceLoader {

	protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean lResult = true;
		if (isRootElt()) {
			String lCode = pAttributes.getValue("code");
			if (lCode != null) {
				try {
					fCurrentService = new WServiceAdminUser();
					fCurrentService.wInit(fUnivers, lCode);
				} catch (Exception pEx) {
					HLogMgr.hPublishException(pEx, "Le chargement du service '" + lCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
				}
			} else {
				HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
			}

		} else {
			lResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return lResult;
	}

}
