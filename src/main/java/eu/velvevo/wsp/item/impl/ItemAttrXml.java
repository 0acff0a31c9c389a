/*
 * Holds an attribute whose string value is markup, stored as given and placed inside an attrXml
 * element.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;

public class ItemAttrXml extends ItemAttrBase{
	
	protected String fValue = null;
	
	public ItemAttrXml(Item pItem, String pName, String pFromSubItemId){
		super(pItem, pName, pFromSubItemId);
	}


	@Override
	public String getAttrType(){
		return "Xml";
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
		pWriter.writeStartTag("attrXml");
		pWriter.writeAttribute("nm", getAttrName());
		pWriter.writeEndOpenTag();
		// writeXmlFragment is used instead of writeText, so the stored string becomes part of the
		// document's markup rather than character data.
		pWriter.writeXmlFragment(getStringValue());
		pWriter.writeCloseTag("attrXml");
	}


}
