/*
 * Builds a WServiceHomeBdp from a SAX-parsed service definition. The root element's code attribute
 * creates and initialises the service. Each later element whose local name matches a tag constant
 * has its attributes turned into an IServiceData by xNewDonnee, and that value goes into the
 * matching field: five service codes and four result pages. The root element must come first,
 * because the other branches cast and write into fCurrentService. Fields whose tag never appears
 * keep IServiceData.NULL.
 */
package com.velvevo.m.bdp.service.homebdp;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderHomeBdp extends HServiceLoader {

	/**
	 * Matched against the SAX local name, each constant fills exactly one field of
	 * WServiceHomeBdp.
	 */
	public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

	public static final String TAG_CODESERVICE_NAVIGWSP = "codeServiceNavigWsp";

	public static final String TAG_CODESERVICE_NAVIGADMIN = "codeServiceNavigAdmin";

	public static final String TAG_CODESERVICE_VIEW_OBJECT = "codeServiceVueObjet";

	public static final String TAG_CODESERVICE_SEARCH = "codeServiceSearch";

	public static final String TAG_RESULTPAGE_ROOT = "pageResultatRoot";

	public static final String TAG_RESULTPAGE_HOMEWSP = "pageResultatAccueilWsp";

	public static final String TAG_RESULTPAGE_HOMEREPOS = "pageResultatAccueilRepos";

	public static final String TAG_RESULTPAGE_HOMEADMIN = "pageResultatAccueilAdmin";

	protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		// Only the first matching branch runs for an element, and a repeated tag overwrites the
		// earlier value. lResult stays true for every element handled here.
		boolean lResult = true;
		if (isRootElt()) {
			// A missing code attribute is logged, not thrown, and no new service is created for
			// this document.
			String lCode = pAttributes.getValue("code");
			if (lCode != null) {
				try {
					fCurrentService = new WServiceHomeBdp();
					fCurrentService.wInit(fUnivers, lCode);
				} catch (Exception pEx) {
					HLogMgr.hPublishException(pEx, "Le chargement du service '" + lCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
				}
			} else {
				HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
			}
		} else if (TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
			((WServiceHomeBdp) fCurrentService).fCodeServiceRepos = xNewDonnee(pAttributes);
		} else if (TAG_CODESERVICE_NAVIGADMIN.equals(pLocalName)) {
			((WServiceHomeBdp) fCurrentService).fCodeServiceNavigAdmin = xNewDonnee(pAttributes);
		} else if (TAG_CODESERVICE_NAVIGWSP.equals(pLocalName)) {
			((WServiceHomeBdp) fCurrentService).fCodeServiceNavigWsp = xNewDonnee(pAttributes);
		} else if (TAG_CODESERVICE_VIEW_OBJECT.equals(pLocalName)) {
			((WServiceHomeBdp) fCurrentService).fCodeServiceViewObject = xNewDonnee(pAttributes);
		} else if (TAG_CODESERVICE_SEARCH.equals(pLocalName)) {
			((WServiceHomeBdp) fCurrentService).fCodeServiceSearch = xNewDonnee(pAttributes);
		} else if (TAG_RESULTPAGE_ROOT.equals(pLocalName)) {
			((WServiceHomeBdp) fCurrentService).fPageResultRoot = xNewDonnee(pAttributes);
		} else if (TAG_RESULTPAGE_HOMEADMIN.equals(pLocalName)) {
			((WServiceHomeBdp) fCurrentService).fPageResultHomeAdmin = xNewDonnee(pAttributes);
		} else if (TAG_RESULTPAGE_HOMEREPOS.equals(pLocalName)) {
			((WServiceHomeBdp) fCurrentService).fPageResultHomeRepos = xNewDonnee(pAttributes);
		} else if (TAG_RESULTPAGE_HOMEWSP.equals(pLocalName)) {
			((WServiceHomeBdp) fCurrentService).fPageResultHomeWsp = xNewDonnee(pAttributes);
		} else {
			// Any tag not listed above is left to the base loader.
			lResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		// True unless the base loader returned otherwise for an element not handled here.
		return lResult;
	}

}
