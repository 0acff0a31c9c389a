/*
 * Attribute whose value is an XML string. When the value is set, the owning item is flagged as
 * modified and a content warning is added if the length passes a threshold. The value is saved
 * inside an attrXml element through the writer's fragment method, like the list attribute, rather
 * than the text method the string and text attributes use. The same element serves for both the
 * save form and hWriteXml.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public class XAttrXml extends XAttr {
	// -------------------
	// Attributs
	// -------------------
	protected String fValue = null;

	// -------------------
	// Constructeurs
	// -------------------
	public XAttrXml(HItem pItem, String pSpace, String pName) {
		super(pItem, pSpace, pName);
	}

	// -------------------
	// Getters / Setters
	// -------------------
	public String hGetTypeAttr() {
		return "Xml";
	}

	public String hGetStringValue() {
		return this.fValue;
	}

	public void hSetStringValue(String pString) throws Exception {
		// The item is flagged as modified before any length check. A null value skips the check
		// and is stored as null.
		fItem.xSetModified();
		if (pString != null && pString.length() > 3999) {
			fItem.hAddContentWarning("system.saveitem.attrXmlLimitExceed", "L'item a bien été stocké, mais la limite pour un attribut de type xml a été dépassée. Certaines fonctions, comme la recherche, sont probablement altérées.",
					"Type d'attribut : attrXml\nEspace de nom : " + fSpace + "\nNom : " + fName + "\nNombre initial de caractères : " + pString.length());
			this.fValue = pString.substring(0, 3500);
		} else {
			this.fValue = pString;
		}
	}

	// -------------------
	// Sauvegarde
	// -------------------

	public void xWriteItemForSave(IHXmlWriter pWriter) throws Exception {
		pWriter.hWriteStartTag("attrXml");
		pWriter.hWriteAttribut("ns", hGetSpace());
		pWriter.hWriteAttribut("nm", hGetName());
		pWriter.hWriteEndOpenTag();
		// The value goes through hWriteXmlFragment rather than hWriteText, so the writer treats it
		// as markup, not as plain text.
		pWriter.hWriteXmlFragment(hGetStringValue());
		pWriter.hWriteCloseTag("attrXml");
	}

	public void hWriteXml(IHXmlWriter pWriter) throws Exception {
		xWriteItemForSave(pWriter);
	}

}
