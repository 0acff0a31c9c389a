/*
 * Holds a reference attribute: a target URI, an optional parameter string, a validity flag and a
 * chain of problems recorded against the reference. addError and addWarning push onto a singly
 * linked ItemProblem chain, which getProblems, writeXml and writeJson walk from fFirstProblem
 * through fNext.
 */
package eu.velvevo.wsp.item.impl;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.fw.util.collections.CollectionUtil;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IItemProblem;

import java.util.Iterator;

public class ItemAttrRef extends ItemAttrBase{
	
	/**
	 * Starts at IItemDef.URI_NULL rather than null; getStringValue and getRefUri both return this
	 * field.
	 */
	protected String fRefUri = IItemDef.URI_NULL;
	protected String fParams = null;
	protected ItemProblem fFirstProblem = null;
	/**
	 * Stays null until setRefUriValid is called, so isRefValid can report three states.
	 */
	protected Boolean fValid;
	
	public ItemAttrRef(Item pItem, String pName, String pFromSubItemId){
		super(pItem, pName, pFromSubItemId);
	}


	@Override
	public String getAttrType(){
		return "Ref";
	}

	@Override
	public String getStringValue(){
		return fRefUri;
	}

	@Override
	public final String getRefParams(){
		return fParams;
	}

	
	@Override
	public final Iterator getProblems(){
		return fFirstProblem != null ? fFirstProblem.wIterator() : CollectionUtil.emptyIterator();
	}
	
	@Override
	public final void setRefParams(String pValue){
		fParams = pValue;
	}
	
	///////////////// WRITE XML //////////////////////////////////
	@Override
	public void writeXml(IXmlWriter pWriter) throws Exception {
		pWriter.writeStartTag("attrRef");
		pWriter.writeAttribute("nm", getAttrName());
		pWriter.writeAttribute("refUri", getRefUri());
		// With neither params nor problems the element ends as an empty tag, so the close tag is
		// written only in the other branch.
		if(fParams == null && fFirstProblem == null){
			pWriter.writeEndEmptyTag();
		} else {
			pWriter.writeEndOpenTag();
			if(fParams != null){
				pWriter.writeTag("params", fParams);
			}
			if(fFirstProblem != null){
				pWriter.writeOpenTag("pbs");
				// Problems are prepended, so the chain runs newest first: after addError then
				// addWarning, the warning is written before the error.
				for(ItemProblem vPb = fFirstProblem; vPb != null; vPb = vPb.fNext){
					vPb.writeXml(pWriter);
				}
				pWriter.writeCloseTag("pbs");
			}
			pWriter.writeCloseTag("attrRef");
		}
	}
	
	@Override
	public void writeJson(IJsonSerializer pJson){
		pJson.startObject();
		pJson.key("nm").valString(getAttrName());
		pJson.key("type").valString(getAttrType());
		// Unlike the base writeJson, this adds params and pbs only when they are present.
		pJson.key("value").valString(getRefUri());
		if(fParams != null){
			pJson.key("params").valString(fParams);
		}
		if(fFirstProblem != null){
			pJson.key("pbs").startArray();
			for(ItemProblem vPb = fFirstProblem; vPb != null; vPb = vPb.fNext){
				vPb.writeJson(pJson);
			}
			pJson.endArray();
		}
		pJson.endObject();
	}

	
	
	@Override
	public IItemProblem addError(String pCode, String pMessage, String pContent){
		ItemProblem vResult = new ItemProblem(IItemProblem.EItemProblemType.ERROR,pCode,pMessage,pContent);
		// The new problem becomes the head of the chain, and the same node is returned to the
		// caller.
		vResult.fNext = fFirstProblem;
		fFirstProblem = vResult;
		return vResult;
	}

	@Override
	public IItemProblem addWarning(String pCode, String pMessage, String pContent){
		ItemProblem vResult = new ItemProblem(IItemProblem.EItemProblemType.WARNING,pCode,pMessage,pContent);
		vResult.fNext = fFirstProblem;
		fFirstProblem = vResult;
		return vResult;
	}


	@Override
	public String getRefUri(){
		return fRefUri;
	}


	@Override
	public Boolean isRefValid(){
		return fValid;
	}
	
	@Override
	public void setRefUri(String pValue){
		fRefUri = pValue;
	}
	
	@Override
	public void setRefUriValid(Boolean pValid){
		fValid = pValid;
	}


}
