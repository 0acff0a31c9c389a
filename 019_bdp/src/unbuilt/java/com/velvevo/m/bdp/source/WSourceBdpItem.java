/*
 * Represents one item in a workspace, or a path inside that item, as a source whose content comes
 * from an element found through the item's source server. xLoadElem resolves the element lazily
 * and caches it in fElem. Every content accessor loads it first, and hRefresh clears it. wGetChild
 * builds children by appending names to fSubUri and hands on the item version already loaded, so
 * children need not fetch it again.
 */
package com.velvevo.m.bdp.source;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.viewsource.HSourceItem;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.sourcerel.IWSourceRel;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.List;

public class WSourceBdpItem extends WSourceBdp {	
	protected String fSpace = null;
	protected String fCode = null;
	/**
	 * Path inside the item, starting with "/"; null means the item itself.
	 */
	protected String fSubUri = null;
	/**
	 * Cached element: null means not yet loaded, while IHSourceElem.NULL means the item or its
	 * source server was not found.
	 */
	protected IHSourceElem fElem = null;
	protected HItemDefVers fItem = null;
	
	
	public WSourceBdpItem(XSourceBdpParams pParams, IHWorkspace pWsp, String pSpace, String pCode, String pSubUri, IHAliasResolver p_aliasResolver) throws Exception {
	   super(pParams,p_aliasResolver);
		fWsp = pWsp;
		fSpace = pSpace;
		fCode = pCode;
		fSubUri = pSubUri;
	}
	public WSourceBdpItem(XSourceBdpParams pParams, IHWorkspace pWsp, String pSpace, String pCode, String pSubUri, HItemDefVers pItem, IHAliasResolver p_aliasResolver) throws Exception {
      super(pParams,p_aliasResolver);
		fWsp = pWsp;
		fSpace = pSpace;
		fCode = pCode;
		fSubUri = pSubUri;
		fItem = pItem;
	}
	public final void hRefresh() throws Exception {
	   fElem=null;
		// When only item-level refresh is wanted, a sub-path reuses its root item's version; the
		// loop climbs parents while they are WSourceBdpItem and loads the topmost one's element if
		// needed.
		if (fSubUri!=null && fParams.fRefreshOnItemOnly) {
	      // Remonte jusqu'à l'item racine pour récupérer sa version
	      WSourceBdpItem vItemParent = this;
	      while (vItemParent.fParent != null && vItemParent.fParent instanceof WSourceBdpItem){
	         vItemParent=(WSourceBdpItem) vItemParent.fParent;
	      }
	      vItemParent.xLoadElem();
			fItem = vItemParent.fItem;
		} else fItem = null;
      // With automatic refresh on and a known item version, fElem stays cleared and is reloaded
      // lazily; otherwise the version is fetched if missing, and the server is refreshed before
      // the element is looked up again.
      if(fItem == null || !fParams.fModeRefreshAuto){
         if (fItem == null) fItem = fWsp.hGetItemDefVersRes(fSpace, fCode, null);
         final IHSourceServer vServer;
         if (fItem == null) fElem = IHSourceElem.NULL;
         else if ((vServer=HSourceItem.hGetSourceServer(fItem, fWsp, fParams.fCodeModuleDeleg, fParams.fModeRefreshAuto, fParams.fShowOnlyItemWithModuleDeleg)) == null) fElem = IHSourceElem.NULL;
         else{
            vServer.hRefresh();
            fElem = vServer.hFindElemByUri(fSubUri);
         }
      }
	}
	
   protected final void xLoadElem() throws Exception {
	  // Returns early once loaded, so repeated accessors cost one lookup until hRefresh clears
	  // fElem.
	  if (fElem != null) return;
     final IHSourceServer vServer;
     if (fItem == null) fItem = fWsp.hGetItemDefVersRes(fSpace, fCode, null);
     if (fItem == null) fElem = IHSourceElem.NULL;
     else if ((vServer=HSourceItem.hGetSourceServer(fItem, fWsp, fParams.fCodeModuleDeleg, fParams.fModeRefreshAuto, fParams.fShowOnlyItemWithModuleDeleg)) == null) fElem = IHSourceElem.NULL;
     else fElem = vServer.hFindElemByUri(fSubUri);
   }


   protected final IWSourceRel wGetChild(String pName) throws Exception {
	   String vSubUri=null;
		// For example, child "a" of the item gets "/a", and child "b" of "/a" gets "/a/b".
		if (fSubUri == null) vSubUri = "/"+pName;
		else  vSubUri = new StringBuffer(fSubUri.length()+1+pName.length()).append(fSubUri).append('/').append(pName).toString();
	   return  new WSourceBdpItem(fParams, fWsp, fSpace, fCode, vSubUri, fItem, fAliasResolver).wInit(fStockSpace, this);
	}
	

   protected final String wGetName() {
      // The item itself is named by its code, and a sub-path by its last segment, e.g. "/a/b"
      // gives "b".
      if (fSubUri == null) return fCode;
      else {
         int vI = fSubUri.lastIndexOf('/');
         if (vI >= 0) return fSubUri.substring(vI+1);
         else return fSubUri;
      }
   }


	/**
	 * Serialises as the replacement the stock space builds from this source's URI and time stamp,
	 * or as null when no stock space is set.
	 */
	protected final Object writeReplace() throws ObjectStreamException {
		if (fStockSpace != null) return fStockSpace.wWriteReplace(fUri, fTimeStamp);
		else return null;
	}
	
	public final InputStream hGetInputStream() throws Exception {
	   xLoadElem();
		return fElem.hGetInputStream();
	}
	
	//Filtre sur le status et complète le nom par le filtre de nom
	public final List hGetNameChilds(int pSourceElemStatusExpected, IHSourceFilterName pNameFilter) throws Exception {
	   xLoadElem();
		return fElem.hGetNameChilds(pSourceElemStatusExpected, pNameFilter);

	}
	public final long hGetLastModif() throws Exception {
	   xLoadElem();
		return fElem.hGetLastModif();

	}
	
	public final long hGetLastModifWithChilds() throws Exception {
	   xLoadElem();
		return fElem.hGetLastModifWithChilds();
	}
	
	public final int hGetSize() throws Exception {
	   xLoadElem();
		return fElem.hGetSize();

	}
	
	public final int hGetStatus() throws Exception {
	   xLoadElem();
		return fElem.hGetStatus();
	}

	public final IHStream hTransform(HTransformParams pParams) throws Exception {
	   xLoadElem();
		return fElem.hTransform(pParams);
	}
	
	public String hGetUrlFileFormat() throws Exception {
	   xLoadElem();
		return fElem.hGetUrlFileFormat();
	}
	
}
