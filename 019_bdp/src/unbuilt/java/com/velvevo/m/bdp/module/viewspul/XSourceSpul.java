/*
 * Exposes a single XItemSpul as a file element: content and size come from the item, and both
 * modification-time methods return the same fModifDt of its fItem, in milliseconds.
 */
package com.velvevo.m.bdp.module.viewspul;

import com.velvevo.s.co.source.HSourceElemFile;

import java.io.InputStream;

public class XSourceSpul extends HSourceElemFile{
	protected XItemSpul fSpul = null;
	
	public XSourceSpul (XItemSpul pSpul){
		fSpul = pSpul;
	}
	
	@Override
	public final InputStream hGetInputStream() throws Exception {
		return fSpul.hGetInputStream();
	}
	
	@Override
	public final long hGetLastModif() throws Exception {
		return fSpul.fItem.fModifDt.getTime();
	}
	
	@Override
	public int hGetSize() throws Exception {
		return fSpul.hGetSize();
	}
	
	@Override
	public long hGetLastModifWithChilds() throws Exception {
		return fSpul.fItem.fModifDt.getTime();
	}
}
