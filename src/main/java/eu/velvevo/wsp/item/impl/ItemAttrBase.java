/*
 * Provides the shared base for item attributes. It holds the attribute name and the id of the
 * sub-item it came from, and makes every typed accessor, reference accessor and problem method
 * throw an exception. Each concrete attribute class overrides only the accessors that fit its type
 * and supplies getAttrType and writeXml, so calling an accessor of the wrong kind fails instead of
 * returning a default. The JSON form built here reads getAttrName, getAttrType and getStringValue.
 */
package eu.velvevo.wsp.item.impl;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.IJsonisable;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemProblem;

import java.util.Date;
import java.util.Iterator;

public abstract class ItemAttrBase implements IItemAttr, IJsonisable{
	
	
	protected final String fName;
	
	/**
	 * Id of the sub-item this attribute came from, stored as given with null included.
	 */
	protected final String fFromSubItemId;
	
	public ItemAttrBase(Item pItem, String pName, String pFromSubItemId){
		// A null name is stored as the empty string, so getAttrName and the nm key written in XML
		// and JSON never get null.
		fName = pName != null ? pName : "";
		fFromSubItemId = pFromSubItemId;
	}
	
	@Override
	public String getAttrName(){
		return fName;
	}
	
	@Override
	public String getFromSubItemId() {
		return fFromSubItemId;
	}

	@Override
	public String getRefUri(){
		// Every default accessor below fails the same way, and the message embeds getAttrType(),
		// so the subclass's type name shows which attribute kind refused the call.
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public Boolean isRefValid(){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public String getRefParams(){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public String getStringValue(){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public Date getDateValue(){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public double getDoubleValue(){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public void setDateValue(Date pValue){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public void setDoubleValue(double pValue){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public void setRefParams(String pValue){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public void setRefUri(String pValue){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public void setRefUriValid(Boolean pValid){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public void setStringValue(String pValue){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public Iterator getProblems(){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public IItemProblem addError(String pCode, String pMessage, String pContent){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}

	@Override
	public IItemProblem addWarning(String pCode, String pMessage, String pContent){
		throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+getAttrType()+"'.");
	}


	@Override
	public void writeJson(IJsonSerializer pJson){
		// Writes an object with the keys nm, type and value; value comes from getStringValue,
		// which throws here unless a subclass overrides it.
		pJson.startObject();
		pJson.key("nm").valString(getAttrName());
		pJson.key("type").valString(getAttrType());
		pJson.key("value").valString(getStringValue());
		pJson.endObject();
	}
}
