/*
 * Wraps a source node and can override its content type and last-modification times; unset
 * overrides fall through to the wrapped node.
 */
package com.velvevo.m.bdp.facet;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

public class SourceFacet extends SrcNodeWrapper{
	
	/**
	 * When fLastUpdt equals this value, both last-modification getters read the wrapped source.
	 * Any other value, including 0, is returned as is.
	 */
	public static final long GET_WRAPPED_SOURCE=-99;
	protected long fLastUpdt=GET_WRAPPED_SOURCE;
	protected String fContentType=null;
	
	public SourceFacet(ISrcNode pSrc,long pLastUpdt, String pContentType){
		super(pSrc);
		this.fLastUpdt=pLastUpdt;
		this.fContentType=pContentType;
	}
	

	@Override
	protected ISrcNode xCreateSrcNode(ISrcNode pSubSrc) {
		return pSubSrc;
	}
	
	@Override
	public String getContentType()throws Exception {
		if (this.fContentType!=null) return this.fContentType;
		else return fSubSrcContent.getContentType();
	}
	
	@Override
	public long getLastModif()throws Exception {
		if (this.fLastUpdt!=GET_WRAPPED_SOURCE) return this.fLastUpdt;
		return fSubSrcContent.getLastModif();
	}
	
	@Override
	public long getLastModifWithChildren() throws Exception {
		if (this.fLastUpdt!=GET_WRAPPED_SOURCE) return this.fLastUpdt;
		return fSubSrcContent.getLastModifWithChildren();
	}

}
