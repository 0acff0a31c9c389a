/*
 * Exposes the items of an HSpulTree as a folder whose child names are read from the tree's
 * fListSpul list on each call, so they follow the list's current content. The folder's
 * modification time is the tree's fLastUpdate.
 */
package com.velvevo.m.bdp.module.viewspul;

import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.IHSourceFilterName;

import java.util.ArrayList;
import java.util.List;

public class XSourcePrescr  extends HSourceElemFolder{
	
	HSpulTree fRoot = null;

	public XSourcePrescr(HSpulTree pRoot){
		fRoot = pRoot;
	}
	
	@Override
	public long hGetLastModifWithChilds() throws Exception {
		return fRoot.fLastUpdate;
	}
	
	@Override
	public final List hGetNameChilds(int pStatusType, IHSourceFilterName pFilter) throws Exception{
		List<String> res = null;
		XItemSpul itemSpul = null;
		// Status 1 lists each item's fCodeAlias, status 2 each non-null fNameFolderRes, and status
		// 0 both, alias first for each item; when a filter is given, every name is checked against
		// it.
		if (pStatusType==1) {
			res = new ArrayList<String>(fRoot.fListSpul.size()); 
			for (int i=0; i<fRoot.fListSpul.size(); i++) {
				itemSpul = (XItemSpul)fRoot.fListSpul.get(i);
				if (pFilter==null || pFilter.hIsAccepted(this, itemSpul.fCodeAlias)) res.add(itemSpul.fCodeAlias);
			}
		} else if (pStatusType==2) {
			res = new ArrayList<String>(fRoot.fListSpul.size()); 
			for (int i=0; i<fRoot.fListSpul.size(); i++) {
				itemSpul = (XItemSpul)fRoot.fListSpul.get(i);
				if (itemSpul.fNameFolderRes!=null && (pFilter==null || pFilter.hIsAccepted(this, itemSpul.fNameFolderRes))) res.add(itemSpul.fNameFolderRes);
			}
		} else if (pStatusType==0) {
			res = new ArrayList<String>(fRoot.fListSpul.size()*2); 
			for (int i=0; i<fRoot.fListSpul.size(); i++) {
				itemSpul = (XItemSpul)fRoot.fListSpul.get(i);
				if (pFilter==null || pFilter.hIsAccepted(this, itemSpul.fCodeAlias)) res.add(itemSpul.fCodeAlias); 
				if (itemSpul.fNameFolderRes!=null && (pFilter==null || pFilter.hIsAccepted(this, itemSpul.fNameFolderRes))) res.add(itemSpul.fNameFolderRes);
			}
		}
		// Any other status value leaves res null, so the caller gets null rather than an empty
		// list.
		return res;
	}
	
}
