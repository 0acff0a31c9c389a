/*
 * Builds a search service from the SAX events of a service definition document. The root element
 * creates and initialises a WServiceSearch. Each expression element with a type adds an expression
 * definition to that service. The title, execution, script URL, XSL editor URL and template
 * elements that follow fill in that definition until another expression replaces it. Any element
 * not matched here goes to the parent loader.
 */
package com.velvevo.m.bdp.service.search;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderSearch extends HServiceLoader {

	public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

	public static final String TAG_EXPRESSION = "expression";
	public static final String TAG_EXPRESSION_ATT_TYPE = "type";
	public static final String TAG_EXP_TITLE = "intitule";
	public static final String TAG_EXP_URL_SCRIPT = "urlScript";
	public static final String TAG_EXP_URL_XSLEDITOR = "urlXslEditor";
	public static final String TAG_EXP_URL_ATT_BASE = "baseUrl";
	public static final String TAG_EXP_TEMPLATES_ABSTRACT = "templatesAbstract";
	public static final String TAG_EXECUTION = "execution";
	public static final String TAG_EXECUTION_ATT_CLASS = "classe";

	/**
	 * Definition that the title, execution, URL and template elements write into. It stays null
	 * until an expression element with a type has been read, and until then those elements go to
	 * the parent loader.
	 */
	protected WExpDef fCurrentExpDef = null;

	@Override
	protected final boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttrs) throws Exception {
		boolean lEventSolved = true;
		if (pLocalName.equals(fTagRoot)) {
			String lCodeService = pAttrs.getValue("code");
			if (lCodeService != null) {
				try {
					// A failure in creating or initialising the service is logged, not thrown, so
					// parsing of the document goes on.
					fCurrentService = new WServiceSearch();
					fCurrentService.wInit(fUnivers, lCodeService);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, "Le chargement du service '" + lCodeService + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
				}
			} else {
				HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
			}
		} else if (TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
			((WServiceSearch) fCurrentService).fCodeServiceRepos = xNewDonnee(pAttrs);
		} else if (TAG_EXPRESSION.equals(pLocalName)) {
			String lType = pAttrs.getValue(TAG_EXPRESSION_ATT_TYPE);
			if (lType != null) {
				// An expression without a type attribute leaves this field as it was, so the
				// children that follow still fill the previous definition.
				fCurrentExpDef = ((WServiceSearch) fCurrentService).xAddExpDef(lType);
			}
		} else if (fCurrentExpDef != null && TAG_EXP_TITLE.equals(pLocalName)) {
			fCurrentExpDef.fTitle = xNewDonnee(pAttrs);
		} else if (fCurrentExpDef != null && TAG_EXECUTION.equals(pLocalName)) {
			String lClass = pAttrs.getValue(TAG_EXECUTION_ATT_CLASS);
			if (lClass != null) {
				// An unknown class name makes Class.forName throw, and that exception leaves
				// xStartElement instead of being logged.
				fCurrentExpDef.fClass = Class.forName(lClass);
			}
		} else if (fCurrentExpDef != null && TAG_EXP_URL_SCRIPT.equals(pLocalName)) {
			// The base URL comes from its own attribute, and the rest of the element's attributes
			// go to xNewDonnee.
			fCurrentExpDef.fBaseUrlScript = pAttrs.getValue(TAG_EXP_URL_ATT_BASE);
			fCurrentExpDef.fUrlScript = xNewDonnee(pAttrs);
		} else if (fCurrentExpDef != null && TAG_EXP_URL_XSLEDITOR.equals(pLocalName)) {
			fCurrentExpDef.fBaseUrlXslEditor = pAttrs.getValue(TAG_EXP_URL_ATT_BASE);
			fCurrentExpDef.fUrlXslEditor = xNewDonnee(pAttrs);
		} else if (fCurrentExpDef != null && TAG_EXP_TEMPLATES_ABSTRACT.equals(pLocalName)) {
			fCurrentExpDef.fTemplatesAbstract = xNewDonnee(pAttrs);
		} else {
			// The parent's return value tells the caller whether it handled the event.
			lEventSolved = super.xStartElement(pNamespaceURI, pLocalName, pQName, pAttrs);
		}
		return lEventSolved;
	}

}
