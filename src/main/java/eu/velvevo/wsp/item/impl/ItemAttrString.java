/*
 * Holds a plain string attribute with no conversion; the value, null included, is stored as given
 * and written as the text of an attrStr element.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;

public class ItemAttrString extends ItemAttrBase{

	protected String fValue = null;


	public ItemAttrString(Item pItem, String pName, String pFromSubItemId){
		super(pItem, pName, pFromSubItemId);
	}

	@Override
	public String getAttrType(){
		return "String";
	}

	@Override
	public String getStringValue(){
		return fValue;
	}



	@Override
	public void setStringValue(String pValue){
		fValue = pValue;
	}

	
	///////////////// WRITE XML //////////////////////////////////
	@Override
	public void writeXml(IXmlWriter pWriter) throws Exception {
		pWriter.writeStartTag("attrStr");
		pWriter.writeAttribute("nm", getAttrName());
		pWriter.writeEndOpenTag();
		// The value goes through writeText, unlike ItemAttrXml, which inserts its value as a
		// fragment.
		pWriter.writeText(getStringValue());
		pWriter.writeCloseTag("attrStr");
	}

}
