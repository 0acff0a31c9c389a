/*
 * Rule-based identification module. Its optional checks are a file-name regex, root namespace and
 * tag regexes, and a boolean XPath, and the loader fills them in. A stage with no rule answers -1.
 * A passing stage answers 1 while a later XML rule exists, and otherwise answers the configured
 * level.
 */
package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;

import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.xml.dtm.DTM;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;

public class HModuleIdentifBase extends HModule implements IHModuleIdentif {
	protected Pattern fPatternName = null;
	protected Pattern fPatternTagNamespace = null;
	protected Pattern fPatternTagName = null;
	protected XPath fXPath = null;
	/**
	 * Defaults to 100, which equals MATCH_YES, so a full pass is a sure match unless configuration
	 * lowers it.
	 */
	protected int fLevelMatch = 100;

	public HModuleIdentifBase(IHItemType aItemType, String aName) {
		super(aItemType, aName);
	}

	@Override
	public final IHItemType hGetItemType() {
		return fItemType;
	}
	
	@Override
	public int hMatchName(String pUri, String aName, String pContentType) throws Exception {
		if (fPatternName == null) return MATCH_UNDEFINED;
		if (fPatternName.matcher(aName).matches()) {
			// Passing on name alone only yields a maybe when tag or XPath rules exist, leaving the
			// later stages to decide.
			if (fPatternTagName != null || fPatternTagNamespace != null || fXPath != null) return MATCH_PERHAPS;
			return fLevelMatch;
		} else {
			return MATCH_NO;
		}
	}
	
	@Override
	public boolean hIsXmlType() throws Exception {
		return fPatternTagName != null || fPatternTagNamespace != null || fXPath != null;
	}

	@Override
	public int hMatchXmlTagRoot(String aRawTag, String aTagUri, String aTagLocalName) throws Exception {
		// When a namespace rule exists, the tag rule is tested on the local name; otherwise it is
		// tested on the raw name. For a root "x:doc", that means "doc" in the first case and
		// "x:doc" in the second.
		if (this.fPatternTagNamespace != null || this.fPatternTagName != null) {
			if (this.fPatternTagNamespace != null) {
				if (!this.fPatternTagNamespace.matcher(aTagUri).matches()) {
					return MATCH_NO;
				} else if (this.fPatternTagName != null) {
					if (!this.fPatternTagName.matcher(aTagLocalName).matches()) {
						return MATCH_NO;
					}
				}
			} else if (this.fPatternTagName != null) {
				if (!this.fPatternTagName.matcher(aRawTag).matches()) {
					return MATCH_NO;
				}
			}
			if (fXPath != null) return MATCH_PERHAPS;
			return fLevelMatch;
		}
		return MATCH_UNDEFINED;
	}

	@Override
	public int hMatchXpath(XPathContext aXPathCtx, DTM aDtm) throws Exception {
		if (fXPath == null) return MATCH_UNDEFINED;
		// The expression is evaluated from the document node and its result converted to a
		// boolean.
		if (fXPath.execute(aXPathCtx, aDtm.getDocument(), aXPathCtx.getNamespaceContext()).bool()) {
			return fLevelMatch;
		} else {
			return MATCH_NO;
		}
	}
	
	@Override
	public int hMatchStream(InputStream aFileSource) throws Exception {
		// This base has no content rule, so it never decides at the stream stage.
		return MATCH_UNDEFINED;
	}

}
