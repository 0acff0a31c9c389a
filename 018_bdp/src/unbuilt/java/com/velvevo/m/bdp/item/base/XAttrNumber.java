/*
 * Number attribute that holds a double along with a cached text form. Setting a double clears the
 * text, so the next read rebuilds it with Double.toString. Setting text parses it and keeps it
 * exactly as given, so the saved body matches the caller's text. The double getter always returns
 * the parsed or stored number.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public class XAttrNumber extends XAttr {
	// -------------------
	// Attributs
	// -------------------
	protected String fValue = null;
	/**
	 * The value is zero until a setter runs, so an unset attribute reads as 0.0 and saves as
	 * "0.0".
	 */
	protected double fDoubleValue = 0.0d;

	// -------------------
	// Constructeurs
	// -------------------
	public XAttrNumber(HItem pItem, String pSpace, String pName) {
		super(pItem, pSpace, pName);
	}

	// -------------------
	// Getters / Setters
	// -------------------
	public String hGetTypeAttr() {
		return "Number";
	}

	public String hGetStringValue() {
		if (this.fValue == null) {
			// For example, 1.5 gives "1.5" and 1e7 gives "1.0E7".
			this.fValue = Double.toString(this.fDoubleValue);
		}
		return this.fValue;
	}

	public double hGetDoubleValue() throws Exception {
		return this.fDoubleValue;
	}

	public void hSetStringValue(String pString) throws Exception {
		fItem.xSetModified();
		// Double.parseDouble throws on null or unparsable text. At that point the item is already
		// flagged as modified, but both fields keep their previous values.
		this.fDoubleValue = Double.parseDouble(pString);
		this.fValue = pString;
	}

	public void hSetDoubleValue(double pDouble) throws Exception {
		fItem.xSetModified();
		this.fDoubleValue = pDouble;
		this.fValue = null;
	}

	// -------------------
	// Sauvegarde
	// -------------------

	public void xWriteItemForSave(IHXmlWriter pWriter) throws Exception {
		pWriter.hWriteStartTag("attrNum");
		pWriter.hWriteAttribut("ns", hGetSpace());
		pWriter.hWriteAttribut("nm", hGetName());
		pWriter.hWriteEndOpenTag();
		pWriter.hWriteText(hGetStringValue());
		pWriter.hWriteCloseTag("attrNum");
	}

	public void hWriteXml(IHXmlWriter pWriter) throws Exception {
		xWriteItemForSave(pWriter);
	}

}
