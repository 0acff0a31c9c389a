/*
 * Resolves external entity system ids to workspace items, so referenced DTDs and entities are read
 * from the repository within the given transaction. An id that names no item with a positive
 * status, or whose lookup throws, gives null, and a thrown failure is logged together with the
 * item being validated.
 */
package com.velvevo.m.bdp.module.validxml;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HRes;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.IOException;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;

public class HXniResolver implements XMLEntityResolver {

	protected IHWorkspace fWsp = null;
	protected IHItem fItem = null;
	protected IHTransaction fTrans = null;
	
	public HXniResolver(IHWorkspace pWsp, IHItem pItem, IHTransaction pTrans) {
		super();
		fWsp = pWsp;
		fItem = pItem;
		fTrans = pTrans;
	}

	public XMLInputSource resolveEntity(XMLResourceIdentifier aXRI) throws XNIException, IOException{
		String url = aXRI.getExpandedSystemId();
		HXMLInputSource input = null;
		try {
			HRes res = new HRes().hParseUrl(url);
			HItemDef idef = fWsp.hGetItemDef(res.hGetSpace(), res.hGetCode(), fTrans);
			// Only an existing item definition with a status above zero is served; otherwise input
			// stays null.
			if (idef != null && idef.fStatus>0) {
				input = new HXMLInputSource(null, aXRI.getLiteralSystemId(), aXRI.getBaseSystemId());
				input.hSetValues(
						fWsp.hGetRepository().hGetContentAccess(), 
						fTrans, 
						idef, 
						fWsp.hGetItemType(idef.fUriSs).hGetContentFormat(), 
						res.hGetUriRes(), 
						null, 
						null);
			}
		} catch (Exception e) {
			// Any failure is logged with the url and the item rather than rethrown, so resolution
			// returns null.
			HLogMgr.hPublishException(e, "Echec à la résolution de l'url : " + url + " lors de la validation de l'item " + fItem);
		}
		return input;
	}

}
