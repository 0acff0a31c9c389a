/*
 * Builds the navigation admin service from a definition document's SAX events. The root element
 * creates and initialises a WServiceNavigAdmin. Each fonction element appends a new HAdminFunc to
 * the service's function list and becomes the target of the title, service code and icon elements
 * that follow it. Elements not matched here go to the parent loader.
 */
package com.velvevo.m.bdp.service.navigadmin;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderNavigAdmin extends HServiceLoader {

	public static final String TAG_FUNC = "fonction";	
	public static final String TAG_FUNC_ATT_CODE = "code";
	public static final String TAG_FUNC_TITLE = "intitule";
	public static final String TAG_FUNC_URLICONIHM = "urlIcone";
	public static final String TAG_FUNC_CODESERVICE = "codeService";

	/**
	 * Function that title, service code and icon elements apply to; while it is null those
	 * elements go to the parent loader.
	 */
	protected HAdminFunc fCurrentFunc= null;

	@Override
	protected final boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttrs) throws Exception {
		boolean lEventSolved = true;
		// The root is recognised through isRootElt() rather than by comparing the local name with
		// fTagRoot.
		if (isRootElt()) {
			String lCodeService = pAttrs.getValue("code");
			if (lCodeService != null) {
				try {
					fCurrentService = new WServiceNavigAdmin();
					fCurrentService.wInit(fUnivers, lCodeService);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, "Le chargement du service '" + lCodeService + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
				}
			} else {
				HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
			}
		} else if(TAG_FUNC.equals(pLocalName)) {
			// A fonction without a code attribute is still created, with a null code, and added to
			// the list.
			fCurrentFunc=new HAdminFunc(pAttrs.getValue(TAG_FUNC_ATT_CODE));
			((WServiceNavigAdmin) fCurrentService).fFunctions.add(fCurrentFunc);
		} else if(fCurrentFunc!=null && TAG_FUNC_TITLE.equals(pLocalName)) {
			fCurrentFunc.fTitle=xNewDonnee(pAttrs);
		} else if(fCurrentFunc!=null && TAG_FUNC_CODESERVICE.equals(pLocalName)) {
			fCurrentFunc.fCodeService=xNewDonnee(pAttrs);
		} else if(fCurrentFunc!=null && TAG_FUNC_URLICONIHM.equals(pLocalName)) {
			fCurrentFunc.fUrlIconInIhm=xNewDonnee(pAttrs);
		} else{
			lEventSolved = super.xStartElement(pNamespaceURI, pLocalName, pQName, pAttrs);
		}
		return lEventSolved;
	}

}
