/*
 * Collects the pointers of one cached item into a network result by appending HPointer entries to
 * the end of an HItemDefVersNet chain. The direction value, set through setFilters or hSetValues,
 * decides which list is read. A positive value walks the item's own attribute array. Zero or a
 * negative value walks the item's list of incoming pointers. An optional predicate on field names
 * filters both walks.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;

import eu.velvevo.commons.util.collections.IPredicate;

public class HReqItNetBase implements IHReqItNet, IHReqItNetBase {

	/**
	 * 1 Refs of the item's fields
	 * above 1 Links of the item's fields
	 * -1 Refs pointing to the item
	 * 0 or below -1 Links pointing to the item
	 */
	public int fType = 0;
	public String fNameNs = null;
	public String fName = null;
	
	/** Filtre sur le nom des champs des pointeurs retenus, null pour tous (setFilters). */
	public IPredicate<String> fFilterLinkName = null;

	/**
	 * En ascendant, ne retenir que les pointeurs vers l'item lui-même et non vers ses sous-items :
	 * ce cache ne garde pas de pointeurs vers des sous-items, tous les pointeurs ascendants s'y
	 * rapportent déjà à l'item.
	 */
	public boolean fAscFromItemOnly = false;

	public HReqItNetBase(){}

	@Override
	public HReqItNetBase setFilters(int pDir, IPredicate<String> pFilterLinkName) {
		fType = pDir;
		fFilterLinkName = pFilterLinkName;
		return this;
	}

	protected boolean xAcceptName(String pName) {
		return fFilterLinkName == null || fFilterLinkName.match(pName);
	}

	/** Id du sous-item désigné par l'uri d'origine d'un pointeur (son fragment), null sinon. */
	protected static String xGetSubItemId(String pRefUriPtd) {
		// Only the first '#' counts: "doc#sec" gives "sec" and "a#b#c" gives "b#c", while "doc#",
		// "doc" or null give null because nothing follows the mark.
		int vIdx = pRefUriPtd != null ? pRefUriPtd.indexOf('#') : -1;
		return vIdx >= 0 && vIdx < pRefUriPtd.length() - 1 ? pRefUriPtd.substring(vIdx + 1) : null;
	}

	public void hSetValues(int pType, String pNameNs, String pName) {
		fType = pType;
		fNameNs = pNameNs;
		fName = pName;
	}

	public void xAddPointers(HItemDefVersNet pItNetToAppend, XItemCache pItemCache) throws Exception {
		if(fType > 0) {
			// POINTERS OF A FIELD
			Object[] vAttrs = pItemCache.hGetAttrs();
			if(vAttrs != null) {
				String vType;
				for(int i = 0; i< vAttrs.length; i+=4) {
					vType = (String)vAttrs[i];
					if(fType == 1){
						if(vType == "Ref") {
							XItemCache.XRef vRef = (XItemCache.XRef)vAttrs[i + 3];
							// Pointers whose target is unresolved (fPtd null) are skipped.
							if(vRef.fPtd != null && xAcceptName(pItemCache.xGetFieldAttr(i + 2))) {
								// The pointer is chained before its fields are filled; it is the
								// same object, so the result is identical.
								HItemDefVersNet.HPointer vPtr = pItNetToAppend.new HPointer();
								xAddAtEnd(pItNetToAppend, vPtr);
								vPtr.fUriDest = vRef.fPtd.fUri;
								vPtr.fSubItemIdDest = xGetSubItemId(vRef.fRefUriPtd);
								vPtr.fNameNs = pItemCache.xGetFieldAttr(i + 1);
								vPtr.fName = pItemCache.xGetFieldAttr(i + 2);
								vPtr.fParams = vRef.hGetParamsRel();
								vPtr.fType = fType;
							}
						}
					} else if(vType == "Link") {
						XItemCache.XLink vLink = (XItemCache.XLink)vAttrs[i + 3];
						if(vLink.fPtd != null && xAcceptName(pItemCache.xGetFieldAttr(i + 2))) {
							HItemDefVersNet.HPointer vPtr = pItNetToAppend.new HPointer();
							xAddAtEnd(pItNetToAppend, vPtr);
							vPtr.fUriDest = vLink.fPtd.fUri;
							vPtr.fSubItemIdDest = xGetSubItemId(vLink.fRefUriPtd);
							vPtr.fNameNs = pItemCache.xGetFieldAttr(i + 1);
							vPtr.fName = pItemCache.xGetFieldAttr(i + 2);
							vPtr.fParams = vLink.hGetParamsRel();
							vPtr.fType = fType;
						}
					}
				}
			}
		} else {
			HItemDefVersNet.HPointer vPtr;
			// Incoming pointers form a singly linked list through fNextPointer, and each one names
			// the item that holds it in fItem.
			XItemCache.XLink vPointer = pItemCache.fFirstPointer;
			int vIdx;
			while(vPointer != null) {
				if(fType == -1) {
					// The slot index returned for the pointer is where its object sits, so the
					// field name is one slot before it and the namespace two before; for example,
					// slot 7 gives the name at 6 and the namespace at 5.
					if(vPointer.getClass() == XItemCache.XRef.class && xAcceptName(vPointer.fItem.xGetFieldAttr(vPointer.fItem.xGetIndexAttrPointer(vPointer) - 1))) {
						vIdx = vPointer.fItem.xGetIndexAttrPointer(vPointer);
						vPtr = pItNetToAppend.new HPointer();
						xAddAtEnd(pItNetToAppend, vPtr);
						// For incoming pointers, the destination URI is the pointing item rather
						// than the queried item, and no sub-item id is set.
						vPtr.fUriDest = vPointer.fItem.fUri;
						vPtr.fNameNs =  vPointer.fItem.xGetFieldAttr(vIdx - 2);
						vPtr.fName = vPointer.fItem.xGetFieldAttr(vIdx - 1);
						vPtr.fParams = vPointer.hGetParamsRel();
						vPtr.fType = fType;
					}
				} else {
					// Because the match is on the exact class, any subclass of XLink is left out
					// of this branch.
					if(vPointer.getClass() == XItemCache.XLink.class && xAcceptName(vPointer.fItem.xGetFieldAttr(vPointer.fItem.xGetIndexAttrPointer(vPointer) - 1))) {
						vIdx = vPointer.fItem.xGetIndexAttrPointer(vPointer);
						vPtr = pItNetToAppend.new HPointer();
						xAddAtEnd(pItNetToAppend, vPtr);
						vPtr.fUriDest = vPointer.fItem.fUri;
						vPtr.fNameNs =  vPointer.fItem.xGetFieldAttr(vIdx - 2);
						vPtr.fName = vPointer.fItem.xGetFieldAttr(vIdx - 1);
						vPtr.fParams = vPointer.hGetParamsRel();
						vPtr.fType = fType;
					}
				}
				vPointer = vPointer.fNextPointer;
			}
		}
	}
	
	protected void xAddAtEnd(HItemDefVersNet pItNetToAppend, HItemDefVersNet.HPointer pPtr) {
		// Walks the whole chain on each call to find its tail, so pointers keep the order in which
		// they were found, at a cost linear in the chain length.
		HItemDefVersNet.HPointer vPtr = pItNetToAppend.fFirstPointer;
		if(vPtr == null) {
			pItNetToAppend.fFirstPointer = pPtr;
		} else {
			while(vPtr.fNextPointer != null) {
				vPtr = vPtr.fNextPointer;
			}
			vPtr.fNextPointer = pPtr;
		}
	}
}
