/*
 * Holds a text attribute stored exactly as set and written as the text of an attrTxt element; it
 * differs from ItemAttrString only in type name and element name.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;

public class ItemAttrText extends ItemAttrBase{

	/**
	 * getStringValue returns null until setStringValue is called.
	 */
	protected String fValue = null;

	public ItemAttrText(Item pItem, String pName, String pFromSubItemId){
		super(pItem, pName, pFromSubItemId);
	}

	@Override
	public String getAttrType(){
		return "Text";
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
		pWriter.writeStartTag("attrTxt");
		pWriter.writeAttribute("nm", getAttrName());
		pWriter.writeEndOpenTag();
		pWriter.writeText(getStringValue());
		pWriter.writeCloseTag("attrTxt");
	}

}
