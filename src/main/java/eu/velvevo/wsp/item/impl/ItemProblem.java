/*
 * Represents one error or warning as a node of a singly linked list. Each problem holds its type,
 * code, message and details plus a link to the next problem. Owners such as ItemAttrRef chain
 * nodes through fNext and walk them either with XIterator or directly. Each node writes itself as
 * a pb element in XML or as an object in JSON. The constructor passes code, message and details
 * through the length-capping writers.
 */
package eu.velvevo.wsp.item.impl;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.IJsonisable;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.wsp.item.IItemProblem;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ItemProblem implements IItemProblem, IJsonisable{
	protected EItemProblemType fType;
	protected String fCode;
	protected String fMsg;
	protected String fContent;	
	protected ItemProblem fNext;
	
	/**
	 * Iterateur parcourant une suite chainée de problèmes 
	 *
	 */
	public static class XIterator implements Iterator{
			protected ItemProblem fCurrentProblem;
			
			public XIterator(ItemProblem pProblem){
				fCurrentProblem = pProblem;
			}
			
			@Override
			public boolean hasNext(){
				return fCurrentProblem != null;
			}

			@Override
			public Object next(){
				// Returns the current node and then advances; past the end of the chain it throws
				// NoSuchElementException, and remove is never supported.
				Object vRes = fCurrentProblem;
				if(vRes == null){
					throw new NoSuchElementException();
				} else {
					fCurrentProblem = fCurrentProblem.fNext;
					return vRes;
				}
			}

			@Override
			public void remove(){
				throw new UnsupportedOperationException();
			}
	}

	
	
	public ItemProblem(EItemProblemType pType, String pCode, String pMessage, String pContent){
		fType = pType;
		wSetCode(pCode);
		wSetMessage(pMessage);
		wSetContent(pContent);
	}
	
	@Override
	public EItemProblemType getProblemType(){
		return fType;
	} 
	
	@Override
	public String getProblemCode(){
		return fCode;
	}
	
	@Override
	public String getProblemMessage(){
		return fMsg;
	}
	
	@Override
	public String getProblemDetails(){
		return fContent;
	}
	
	
	
	///////////////// WRITE XML //////////////////////////////////
	@Override
	public void writeXml(IXmlWriter pXmlWriter) throws Exception {
		pXmlWriter.writeStartTag("pb");
		pXmlWriter.writeAttribute("typ", getProblemType().label);
		pXmlWriter.writeAttribute("cd", getProblemCode());
		pXmlWriter.writeAttribute("msg", getProblemMessage());
		String vContentPb = getProblemDetails();
		// Details become the element's text; without details, pb is closed as an empty tag.
		if(vContentPb != null){
			pXmlWriter.writeEndOpenTag();
			pXmlWriter.writeText(vContentPb);
			pXmlWriter.writeCloseTag("pb");
		} else {
			pXmlWriter.writeEndEmptyTag();
		}
	}
	
	@Override
	public void writeJson(IJsonSerializer pJson){
		pJson.startObject();
		pJson.key("typ").valString(getProblemType().label);
		pJson.key("cd").valString(getProblemCode());
		// JSON leaves out msg and details when they are null, while XML always writes the msg
		// attribute.
		if(getProblemMessage()!=null) pJson.key("msg").valString(getProblemMessage());
		String vContentPb = getProblemDetails();
		if(vContentPb != null) pJson.key("details").valString(vContentPb);
		pJson.endObject();
	}
	
	
	///////////////// WRITERS //////////////////////////////////
	public void wSetCode(String pCode){
		if(pCode != null){ 
			// A code longer than 80 characters keeps only its first 80, so a 100-character code
			// loses its last 20; messages are capped at 450 and details at 3800 the same way.
			if(pCode.length() > 80){
				fCode = pCode.substring(0, 80);
			}else{
				fCode = pCode;
			}
		} else {
			fCode = null;
		}
	}
	
	public void wSetMessage(String pMsg){
		if(pMsg != null){ 
			if(pMsg.length() > 450){
				fMsg = pMsg.substring(0, 450);
			}else{
				fMsg = pMsg;
			}
		} else {
			fMsg = null;
		}
	}

	public void wSetContent(String pContent){
		if(pContent != null){ 
			if(pContent.length() > 3800){
				fContent = pContent.substring(0, 3800);
			}else{
				fContent = pContent;
			}
		} else {
			fContent = null;
		}
	}

	public ItemProblem wGetNextProblem(){
		return fNext;
	}
	
	public void wSetNextProblem(ItemProblem pProblem){
		fNext = pProblem;
	}
	
	public Iterator wIterator(){
		return new XIterator(this);
	}
}
