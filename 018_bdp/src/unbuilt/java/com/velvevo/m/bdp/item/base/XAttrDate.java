/*
 * Date attribute that can hold its value as text in the yyyy-MM-dd'T'HH:mm:ss pattern, as a Date,
 * or both. On read, it fills in whichever form is missing from the other. Each setter stores one
 * form and clears the other, so a getter never returns a copy left over from an earlier value.
 * Conversions in both directions go through one shared formatter.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XAttrDate extends XAttr {
	// -------------------
	// Attributs
	// -------------------

	// Stocke une date sous la forme yyyy-MM-ddTHH:mm:ss
	public static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * After a setter, exactly one of these two fields holds the new value and the other is null
	 * until a getter derives it.
	 */
	protected String fValue = null;
	protected Date fDateValue = null;

	// -------------------
	// Constructeurs
	// -------------------
	public XAttrDate(HItem pItem, String pSpace, String pName) {
		super(pItem, pSpace, pName);
	}

	// -------------------
	// Getters / Setters
	// -------------------
	public String hGetTypeAttr() {
		return "Date";
	}

	public String hGetStringValue() {
		if (this.fValue == null && this.fDateValue != null) {
			// SimpleDateFormat is not thread-safe, so each use of the shared instance locks on
			// that instance.
			synchronized (sDateFormat) {
				this.fValue = sDateFormat.format(this.fDateValue);
			}
		}
		return this.fValue;
	}

	public Date hGetDateValue() throws Exception {
		if (this.fDateValue == null) {
			synchronized (sDateFormat) {
				this.fDateValue = sDateFormat.parse(this.fValue);
			}
		}
		return this.fDateValue;
	}

	public void hSetDateValue(Date pDate) throws Exception {
		// The item is flagged as modified before the value changes.
		fItem.xSetModified();
		this.fDateValue = pDate;
		this.fValue = null;
	}

	public void hSetStringValue(String pString) throws Exception {
		fItem.xSetModified();
		this.fValue = pString;
		// Clearing the Date makes the next hGetDateValue parse this text. Text that does not match
		// the pattern therefore fails there with a ParseException, not here.
		this.fDateValue = null;
	}

	// -------------------
	// Sauvegarde
	// -------------------

	public void xWriteItemForSave(IHXmlWriter pWriter) throws Exception {
		pWriter.hWriteStartTag("attrDate");
		pWriter.hWriteAttribut("ns", hGetSpace());
		pWriter.hWriteAttribut("nm", hGetName());
		pWriter.hWriteEndOpenTag();
		// The body is the text form, which is formatted from the Date when only the Date was set.
		pWriter.hWriteText(hGetStringValue());
		pWriter.hWriteCloseTag("attrDate");
	}

	public void hWriteXml(IHXmlWriter pWriter) throws Exception {
		xWriteItemForSave(pWriter);
	}

}
