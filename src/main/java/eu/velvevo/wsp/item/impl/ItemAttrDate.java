/*
 * Holds a date attribute as two cached forms, a string and a Date, and converts one into the other
 * on demand with the shared format from ObjectConverter.sDateFormat.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.commons.util.coder.ObjectConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ItemAttrDate extends ItemAttrBase{

	/**
	 * Each setter clears the other form, so the last value set is the source and the other form is
	 * rebuilt lazily by the matching getter.
	 */
	protected String fValue = null;
	protected Date fDateValue = null;

	public ItemAttrDate(Item pItem, String pName, String pFromSubItemId){
		super(pItem, pName, pFromSubItemId);
	}
	
	@Override
	public String getAttrType(){
		return "Date";
	}

	@Override
	public String getStringValue(){
		if(fValue == null && fDateValue != null){
			fValue = ((SimpleDateFormat) ObjectConverter.sDateFormat.get()).format(fDateValue);
		}
		return fValue;
	}
	
	@Override
	public Date getDateValue(){		
		// A null or empty string yields null without parsing; a string the format cannot parse
		// also leaves fDateValue null, so parsing is tried again on the next call.
		if(fDateValue == null && fValue != null && fValue.length() > 0){
			try{
				fDateValue = ((SimpleDateFormat) ObjectConverter.sDateFormat.get()).parse(fValue);
			}catch(ParseException e){
			}
		}
		return fDateValue;
	}
	
	@Override
	public void setDateValue(Date pValue){
		fDateValue = pValue;
		fValue = null;
	}

	@Override
	public void setStringValue(String pValue){
		fValue = pValue;
		fDateValue = null;
	}
	

	///////////////// WRITE XML //////////////////////////////////
	@Override
	public void writeXml(IXmlWriter pWriter) throws Exception {
		pWriter.writeStartTag("attrDate");
		pWriter.writeAttribute("nm", getAttrName());
		pWriter.writeEndOpenTag();
		pWriter.writeText(getStringValue());
		pWriter.writeCloseTag("attrDate");
	}

}
