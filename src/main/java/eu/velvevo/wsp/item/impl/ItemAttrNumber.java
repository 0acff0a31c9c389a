/*
 * Holds a numeric attribute as a double plus an optional string form, written to XML as attrNum.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;

public class ItemAttrNumber extends ItemAttrBase{

	/**
	 * Null means the text is derived from fDoubleValue; otherwise it keeps exactly what
	 * setStringValue received, even if it is not a number.
	 */
	protected String fValue = null;
	protected double fDoubleValue = 0;


	public ItemAttrNumber(Item pItem, String pName, String pFromSubItemId){
		super(pItem, pName, pFromSubItemId);
	}

	@Override
	public String getAttrType(){
		return "Number";
	}

	@Override
	public String getStringValue(){
		if(fValue == null){
			// Double.toString gives "2.0" after setDoubleValue(2), and "0.0" for a fresh
			// attribute.
			fValue = Double.toString(fDoubleValue);
		}
		return fValue;
	}


	@Override
	public double getDoubleValue(){
		return fDoubleValue;
	}


	@Override
	public void setStringValue(String pValue){
		fValue = pValue;
		if(pValue != null && pValue.length() > 0){
			try{
				// Null, empty or non-numeric text gives 0; for example, "abc" is kept as text
				// while getDoubleValue returns 0.
				fDoubleValue = Double.parseDouble(fValue);
			}catch(NumberFormatException e){
				// L'attribut ne contient pas un nombre ...
				fDoubleValue = 0;
			}			
		} else {
			fDoubleValue = 0;
		}
	}
	
	@Override
	public void setDoubleValue(double pValue){
		fDoubleValue = pValue;
		fValue = null;
	}

	///////////////// WRITE XML //////////////////////////////////
	@Override
	public void writeXml(IXmlWriter pWriter) throws Exception {
		pWriter.writeStartTag("attrNum");
		pWriter.writeAttribute("nm", getAttrName());
		pWriter.writeEndOpenTag();
		pWriter.writeText(getStringValue());
		pWriter.writeCloseTag("attrNum");
	}

}
