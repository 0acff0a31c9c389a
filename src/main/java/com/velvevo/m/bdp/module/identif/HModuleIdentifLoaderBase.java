/*
 * Reads a "module" element of an item type's configuration and puts the identification rules from
 * its attributes into the matching module. The module registered under the element's "code" is
 * reused when it is an HModuleIdentifBase. Otherwise a new one is created and registered under
 * that code. An invalid regex is recorded as a compile problem on the item type, and that rule is
 * left unset.
 */
package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.fw.util.xml.HPrefixResolverNull;
import com.velvevo.s.fw.util.xml.HPrefixResolverStatic;

import java.util.regex.Pattern;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPath;
import org.xml.sax.Attributes;

public class HModuleIdentifLoaderBase extends HModuleLoader {
	public static final String TAG_IDENTIFICATION_ATT_NAME = "nomFichier";
	public static final String TAG_IDENTIFICATION_ATT_TAG = "nomTagRacine";
	public static final String TAG_IDENTIFICATION_ATT_TAGNS = "espaceNomTagRacine";
	public static final String TAG_IDENTIFICATION_ATT_XPATH = "xpath";
	public static final String TAG_IDENTIFICATION_ATT_XPATHNS = "xpathNs";
	public static final String TAG_IDENTIFICATION_ATT_LEVEL_RESULT = "certittudeResultat";
	
	protected HModuleIdentifBase fModule = null;
	
	@Override
	public boolean hIsActiveForRepository() {
		return false;
	}

	/**
	 * Returns true after handling a "module" element and false for any other element name.
	 */
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if ("module".equals(pLocalName)) {
			String codeModuleIdentifiable = pAttributes.getValue("code");
			IHModule module = fItemType.hGetModule(codeModuleIdentifiable);
			if (module instanceof HModuleIdentifBase) {
				fModule = (HModuleIdentifBase) module;
			} else {
				fModule = new HModuleIdentifBase(fItemType, codeModuleIdentifiable);
				fItemType.wSetModule(codeModuleIdentifiable, fModule);
			}
			String nomFichier = pAttributes.getValue(TAG_IDENTIFICATION_ATT_NAME);
			// An absent or empty attribute leaves the field as it is, so a reused module keeps any
			// rule it already had.
			if (nomFichier != null && nomFichier.length() > 0) {
				try {
					fModule.fPatternName = Pattern.compile(nomFichier);
				} catch (Exception e) {
					fItemType.wAddCompilProblem(new HProblem("Error", "system.module.identif.filename.regexp", "L'expression régulière '"+ nomFichier + "' définie dans l'attribut '" + TAG_IDENTIFICATION_ATT_NAME + "' du module '" + codeModuleIdentifiable + "' n'est pas valide.", e.getMessage()));
				}
			}
			String espaceNomTag = pAttributes.getValue(TAG_IDENTIFICATION_ATT_TAGNS);
			if (espaceNomTag != null && espaceNomTag.length() > 0) {
				try {
					fModule.fPatternTagNamespace = Pattern.compile(espaceNomTag);
				} catch (Exception e) {
					fItemType.wAddCompilProblem(new HProblem("Error", "system.module.identif.tagns.regexp", "L'expression régulière '"+ espaceNomTag + "' définie dans l'attribut '" + TAG_IDENTIFICATION_ATT_TAGNS + "' du module '" + codeModuleIdentifiable + "' n'est pas valide.", e.getMessage()));
				}
			}
			String nomTag = pAttributes.getValue(TAG_IDENTIFICATION_ATT_TAG);
			if (nomTag != null && nomTag.length() > 0) {
				try {
					fModule.fPatternTagName = Pattern.compile(nomTag);
				} catch (Exception e) {
					fItemType.wAddCompilProblem(new HProblem("Error", "system.module.identif.tag.regexp", "L'expression régulière '"+ nomTag + "' définie dans l'attribut '" + TAG_IDENTIFICATION_ATT_TAG + "' du module '" + codeModuleIdentifiable + "' n'est pas valide.", e.getMessage()));
				}
			}
			String xPath = pAttributes.getValue(TAG_IDENTIFICATION_ATT_XPATH);
			if (xPath != null && xPath.length() > 0) {
				// Without an xpathNs attribute, a null prefix resolver is used; otherwise the
				// namespace declarations are parsed from that attribute.
				PrefixResolver prefixResolver = HPrefixResolverNull.hGet();
				String xPathNs = pAttributes.getValue(TAG_IDENTIFICATION_ATT_XPATHNS);
				if (xPathNs != null && xPathNs.length() > 0) {
					prefixResolver = new HPrefixResolverStatic();
					((HPrefixResolverStatic) prefixResolver).parseNsDecl(xPathNs);
				}
				// Unlike the regexes, an invalid XPath expression is not caught here, and its
				// exception propagates out of this method.
				fModule.fXPath = new XPath(xPath, null, prefixResolver, XPath.SELECT);
			}
			String levelResult = pAttributes.getValue(TAG_IDENTIFICATION_ATT_LEVEL_RESULT);
			if (levelResult != null && levelResult.length() > 0) {
				// Sets what a full pass returns. For example, "50" makes a full pass score 50
				// instead of MATCH_YES, so the type stays a candidate and competes on score. A
				// non-numeric value throws NumberFormatException.
				fModule.fLevelMatch = Integer.parseInt(levelResult);
			}
			return true;
		} else {
			return false;
		}
	}

}
