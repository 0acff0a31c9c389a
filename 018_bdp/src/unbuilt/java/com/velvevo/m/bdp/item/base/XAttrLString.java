/*
 * List-string attribute: it stores a string without any length check and flags the owning item as
 * modified. On save it writes the string inside an attrLStr element through the writer's fragment
 * method, not the text method that the plain string attribute uses.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public class XAttrLString extends XAttr {
	// -------------------
	// Attributs
	// -------------------
	protected String fValue = null;

	// -------------------
	// Constructeurs
	// -------------------
	public XAttrLString(HItem pItem, String pSpace, String pName) {
		super(pItem, pSpace, pName);
	}

	// -------------------
	// Getters / Setters
	// -------------------
	public String hGetTypeAttr() {
		return "ListString";
	}

	public String hGetStringValue() {
		return this.fValue;
	}

	public void hSetStringValue(String pString) throws Exception {
		fItem.xSetModified();
		// Unlike the string and text attributes, there is no length limit here and no content
		// warning.
		this.fValue = pString;
	}

	// -------------------
	// Sauvegarde
	// -------------------

	public void xWriteItemForSave(IHXmlWriter pWriter) throws Exception {
		pWriter.hWriteStartTag("attrLStr");
		pWriter.hWriteAttribut("ns", hGetSpace());
		pWriter.hWriteAttribut("nm", hGetName());
		pWriter.hWriteEndOpenTag();
		// The value goes through hWriteXmlFragment rather than hWriteText, so the writer treats it
		// as markup, not as plain text.
		pWriter.hWriteXmlFragment(hGetStringValue());
		pWriter.hWriteCloseTag("attrLStr");
	}

	public void hWriteXml(IHXmlWriter pWriter) throws Exception {
		xWriteItemForSave(pWriter);
	}

}
