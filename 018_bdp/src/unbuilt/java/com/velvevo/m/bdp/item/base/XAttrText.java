/*
 * Text attribute with the same 3500-character cap as the string attribute but its own warning code
 * and message. Longer input is truncated after a content warning is added to the owning item. The
 * value is saved as text inside an attrTxt element. The same element serves for both the save form
 * and hWriteXml.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public class XAttrText extends XAttr {
	// -------------------
	// Attributs
	// -------------------
	protected String fValue = null;

	// -------------------
	// Constructeurs
	// -------------------
	public XAttrText(HItem pItem, String pSpace, String pName) {
		super(pItem, pSpace, pName);
	}

	// -------------------
	// Getters / Setters
	// -------------------
	public String hGetTypeAttr() {
		return "Text";
	}

	public String hGetStringValue() {
		return this.fValue;
	}

	public void hSetStringValue(String pString) throws Exception {
		// The item is flagged as modified before the length check, whether or not the value is
		// truncated.
		fItem.xSetModified();
		// For example, 3600 characters keep their first 3500, and the warning names attrTxt, the
		// namespace and the name, and reports 3600. Null skips the check and is stored as null.
		if (pString != null && pString.length() > 3500) {
			fItem.hAddContentWarning("system.saveitem.attrTxtLimitExceed", "L'item a bien été stocké, mais la limite pour un attribut de type texte a été dépassée. Certaines fonctions, comme la recherche, sont probablement altérées.",
					"Type d'attribut : attrTxt\nEspace de nom : " + fSpace + "\nNom : " + fName + "\nNombre initial de caractères : " + pString.length());
			this.fValue = pString.substring(0, 3500);
		} else {
			this.fValue = pString;
		}
	}

	// -------------------
	// Sauvegarde
	// -------------------

	public void xWriteItemForSave(IHXmlWriter pWriter) throws Exception {
		pWriter.hWriteStartTag("attrTxt");
		pWriter.hWriteAttribut("ns", hGetSpace());
		pWriter.hWriteAttribut("nm", hGetName());
		pWriter.hWriteEndOpenTag();
		// The body goes through the writer's text method.
		pWriter.hWriteText(hGetStringValue());
		pWriter.hWriteCloseTag("attrTxt");
	}

	public void hWriteXml(IHXmlWriter pWriter) throws Exception {
		xWriteItemForSave(pWriter);
	}

}
