/*
 * Stores the definition of a workspace item: its source URI and id, type, title, signature,
 * status, source node and owning workspace, each with a plain getter and setter. The only derived
 * value is the signature, which falls back to the item type's signature type when none was set.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

public class ItemDef extends IItemDataKeys implements IItemDef{

	protected String fSrcUri = IItem.URI_NULL;
	protected String fSrcId;

	protected IItemType fItemType = null;
	protected String fTitle;
	protected String fSignature;

	protected IWspSrc fSrcNode; // La ressource wsp correspondant à cet item

	/**
	 * getStatus reports -99 until setStatus is called.
	 */
	protected int fStatus = -99;

	protected IHWorkspace fWorkspace; // Le workspace dont l'item est issu

	public ItemDef(IHWorkspace pWsp, String pUri, String pSrcId){
		fWorkspace = pWsp;
		fSrcUri = pUri;
		fSrcId = pSrcId;

	}
	
	@Override
	public String toString(){
		return fSrcUri;
	}

	@Override
	public String getSrcUri(){
		return fSrcUri;
	}

	@Override
	public String getSrcId(){
		return fSrcId;
	}

	@Override
	public int getStatus(){
		return fStatus;
	}


	@Override
	public String getTitle(){
		return fTitle;
	}

	@Override
	public IItemType getItemType(){
		return fItemType;
	}

	@Override
	public String getSignature(){
		try{
			// An explicit signature wins; otherwise the item type supplies it, and with neither
			// the result is null. An exception from the type is logged through LogMgr and turned
			// into null.
			return fSignature != null ? fSignature : (fItemType != null ? fItemType.getSignatureType() : null);
		}catch(Exception e){
			LogMgr.publishException(e);
			return null;
		}
	}
	
	@Override
	public IHWorkspace getWorkspace(){
		return fWorkspace;
	}

	@Override
	public IWspSrc getSrcNode(){
		return fSrcNode;
	}


	@Override
	public void setSrcUri(String pSrcUri){
		fSrcUri = pSrcUri;
	}


	@Override
	public void setSrcId(String pSrcId){
		fSrcId = pSrcId;
	}

	@Override
	public void setStatus(int pStatus){
		fStatus = pStatus;
	}




	@Override
	public void setSrcNode(IWspSrc pSrcNode){
		fSrcNode = pSrcNode;
	}

	@Override
	public void setItemType(IItemType pItemType){
		fItemType = pItemType;
	}
	

	@Override
	public void setTitle(String pTitle){
		fTitle = pTitle;
	}

	@Override
	public void setSignature(String pSgn){
		fSignature = pSgn;
	}
	protected void xSetSignature(String pSgn){
		// Unlike setSignature, this interns the string, so equal signatures share one instance;
		// null stays null.
		fSignature = pSgn != null ? pSgn.intern() : null;
	}
}
