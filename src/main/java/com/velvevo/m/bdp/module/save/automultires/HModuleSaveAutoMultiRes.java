/*
 * Saves an item inside a transaction and, while filling it, checks the resources picked by
 * configured generic entries, then hands each existing one to that entry's module. hSaveItem
 * prepares the previous item, chooses a default resource path, and calls xFillItem before writing
 * the content and saving the item. xFillItem keeps a list of Res records, one per resolved
 * resource path. Entries that resolve to the same path share one record and its lazily opened
 * stream. The entries come from xAddModuleGenItem, which the loader calls while reading
 * configuration.
 */
package com.velvevo.m.bdp.module.save.automultires;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HModuleSaveAutoMultiRes extends HModuleSave implements IHModuleSave {
	/**
	 * Si on utilise par défaut un fichier portant le nom du dossier. Par défaut oui
	 */
	protected boolean fCreateDefaultFile = true;
	
	
	/**
	 * A null pattern selects the main resource, which has the empty path. Each non-null message
	 * text is added to the item when its check fails.
	 */
	public static class GenItemUriRes extends GenItem {
		public Pattern fUriRes = null;	// Uri de la resource qui est concernée par ce module.
		public String fErrorIfNotExist = null;
		public String fWarningIfNotExist = null;
		public String fErrorIfLength0 = null;
		public String fWarningIfLength0 = null;
	}
	
	/**
	 * One resolved resource path with its existence flag and stream; an empty fUriRes stands for
	 * the item's main resource.
	 */
	public static class Res {
		public String fUriRes = null;
		public boolean fDoesNotExist = false;			// Uri à null ou on a cherché le fichier avec le nom du dossier et il n'existe pas.
		private HStreamHandler fStream = null;

		/**
		 * Opens the stream on the first call and caches it. When the path cannot be read,
		 * fDoesNotExist is set, so later calls return null at once without reading again.
		 */
		public HStreamHandler getStreamHandler(IHItemType pItemType, IHItemDef pPreviousItemDef) throws Exception {
			if(fDoesNotExist){
				return null;
			}
			if(fStream != null){
				return fStream;
			}
			IHContentAccess vContentAccess = pPreviousItemDef.hGetWorkspace().hGetContentAccess();
			InputStream vInputStream = vContentAccess.hReadStream(pPreviousItemDef, fUriRes, null, null);
			if(vInputStream != null){
				fStream = new HStreamHandler(vInputStream);			  		
			} else {
				// The empty path names the main resource; when it yields no stream, the file named
				// after the item code is tried, e.g. code doc gives /doc.
				if(fUriRes.length() == 0){
					vInputStream = vContentAccess.hReadStream(pPreviousItemDef, "/"+pPreviousItemDef.hGetCode(), null, null);
				}			
				if(vInputStream != null){
					fStream = new HStreamHandler(vInputStream);			  		
				} else {
					fDoesNotExist  = true;
				}
			}
			return fStream;
		}
	}
	
	
	public HModuleSaveAutoMultiRes(IHItemType pItemType, String pCdModule) {
		super(pItemType, pCdModule);
	}

	
    /**
     * Uses the caller's transaction when one is given and leaves commit and rollback to the
     * caller; otherwise it opens its own, commits after saving and rolls back on failure.
     * Exceptions are rethrown unchanged, while other throwables are wrapped through LogMgr.
     */
    @Override
	public IHItem hSaveItem(IHItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, String pUsr, int pClientId, IHTransaction pTrans) throws Exception {
    	IHWorkspace vWsp = pPreviousItemDef.hGetWorkspace();
    	IHContentAccess vContentAccess = vWsp.hGetContentAccess();
    	IHItem vResult = vWsp.createItem(fItemType, pPreviousItemDef.getUri());
    	vResult.hSetUser(pUsr);
    	IHTransaction vTrans = pTrans != null ? pTrans : vWsp.hTransactionOpen();
    	try{
    		// Runs before the fill and the write, inside the same transaction, so a later failure
    		// also undoes it when this method owns the transaction.
    		vContentAccess.hTransformItem2MultiRes(pPreviousItemDef, vTrans, pPreviousItemDef.hGetCode());
    		// With no path given, the content goes to the file named after the item code, e.g.
    		// code doc gives /doc. With the flag off, the null path is passed on unchanged.
    		if(fCreateDefaultFile && pUriRes == null){
    			pUriRes = "/"+ pPreviousItemDef.hGetCode();
    		}
    		xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);
			// Only the handler's last input stream is written; with no handler a null stream is
			// passed.
			vContentAccess.hWrite(vResult, pUriRes, pStreamHandler != null ? pStreamHandler.hGetLastInputStream() : null, vTrans);
      		vWsp.hSaveItem(vResult, vTrans, pClientId);
     		if (pTrans == null){
     			vWsp.hTransactionCommit(vTrans);
    		}
     		return vResult;
     	}catch (Exception e) {
        	if(pTrans == null){
        		vWsp.hTransactionRollback(vTrans);
        	}
        	throw e;
        } catch(Throwable e){
        	if(pTrans == null){
        		vWsp.hTransactionRollback(vTrans);
        	}
        	throw LogMgr.newException(LogMgr.getMessage(e));
        }


	}
		
	/**
	 * Adds nothing when the list already holds an entry equal to the new one by equals. An empty
	 * or null pattern is stored as null, meaning the main resource, and a malformed pattern makes
	 * Pattern.compile throw.
	 */
	public void xAddModuleGenItem(String pCodeModule, String pUriResRegExp, String pErrorIfLength0, String pWarningIfLength0, String pErrorIfNotExist, String pWarningIfNotExist) {
		if(fGenItemList == null){
			fGenItemList = new ArrayList<GenItem>(3);
		}
		GenItemUriRes vNewGenItem = new GenItemUriRes();
		vNewGenItem.fCdModule = pCodeModule;
		if(!fGenItemList.contains(vNewGenItem)){
			vNewGenItem.fUriRes = (pUriResRegExp != null) && (pUriResRegExp.length() > 0) ? Pattern.compile(pUriResRegExp) : null;
			vNewGenItem.fErrorIfLength0 = pErrorIfLength0;
			vNewGenItem.fWarningIfLength0 = pWarningIfLength0;
			vNewGenItem.fErrorIfNotExist = pErrorIfNotExist;
			vNewGenItem.fWarningIfNotExist = pWarningIfNotExist;
			fGenItemList.add(vNewGenItem);
		} // else On cumule pas les genItem ...
	}
		
    /**
     * Valorisation de l'item avec les sous-resources associées aux matching des Uri génériques
     * Attention, dans le cas ou l'Uri demandée n'existe pas, on n'appelle pas 
     * les modules associés à !
     */
    @Override
    public void xFillItem(IHItem pItem, IHItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception {
    	IHContentAccess vContentAccess = pItem.hGetWorkspace().hGetContentAccess();
    	
    	// Nothing is checked when no entries were registered.
    	if(fGenItemList != null){
    		List vListRes = new ArrayList();
    		Res vCurrRes = new Res();
    		// The first record stands for the requested path; a null path becomes the empty one. A
    		// path whose characters after the first equal the item code, ignoring case, also
    		// counts as the main resource, e.g. code doc and /DOC give an empty path.
    		vCurrRes.fUriRes = pUriRes == null ? "" : pUriRes;
    		if((pUriRes != null) && ((pUriRes.length() - 1) == pItem.hGetCode().length()) && pUriRes.regionMatches(true,1,pItem.hGetCode(),0,pItem.hGetCode().length())){
    			vCurrRes.fUriRes = "";
    		}
    		// A removal marks the record missing, so its entries report missing-file messages and
    		// their modules are not called; otherwise the caller's handler is attached.
    		if(pIsRemoveRes){
    			// Cas du remove
    			vCurrRes.fDoesNotExist = true;
    		} else {
      			vCurrRes.fStream = pStreamHandler;
      			
      			
      			// Test qu'on est bien sur un item monoresource ...
      			if(vCurrRes.fStream == null && vCurrRes.fUriRes.length() == 0){
      				// With no stream for the main resource, the root resource is inspected. When
      				// it is a folder, the main resource is the /code file inside it, and that
      				// file's absence marks the record missing.
      				IHResourceDef vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef, null, null, null);
      				if(vResDef.hIsFolder()){
      					vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef,"/" + pPreviousItemDef.hGetCode(), null, null);
      					vCurrRes.fDoesNotExist = vResDef == null;
      				}
      			}
      		} 
    		vListRes.add(vCurrRes);
    		
    		
    		// The listing of the previous item's paths is fetched at most once, and only when a
    		// pattern entry matches no existing record.
    		List vListUriRes = null;
    		for(int i = 0; i < this.fGenItemList.size(); i++){
    			// The cast throws ClassCastException for any entry that is not a GenItemUriRes.
    			GenItemUriRes vGenItem = (GenItemUriRes)this.fGenItemList.get(i);
    			IHResourceDef vResDef = null;
    			
    			vCurrRes = null;
    			// A pattern must match a whole recorded path, and an entry without a pattern takes
    			// the record with the empty path, so entries aimed at the same path share one
    			// record and stream.
    			if(vGenItem.fUriRes != null){
    				for(int j = 0; j < vListRes.size(); j++){
    					Res vRes = (Res)vListRes.get(j);
    					if(vGenItem.fUriRes.matcher(vRes.fUriRes).matches()){
    						vCurrRes = vRes;
    						break;
    					}
    				}
    			} else {
    				for(int j = 0; j < vListRes.size(); j++){
    					Res vRes = (Res)vListRes.get(j);
    					if(vRes.fUriRes.length() == 0){
    						vCurrRes = vRes;
    						break;
    					}
    				}
    			}
    			if(vCurrRes == null){
    				vCurrRes = new Res();
    				if(vGenItem.fUriRes != null){
    					if(vListUriRes == null){
    						vListUriRes = new ArrayList();
    						if(pPreviousItemDef.getUri() != IHItemDef.URI_NULL){
     							vContentAccess.hListUriRes(vListUriRes, pPreviousItemDef, null, false, null);
     						}
    					}
    					// The first listed path matching the pattern becomes a new shared record.
    					// When none matches, the record stays missing and is not added, so a later
    					// entry with the same pattern searches the cached listing again.
    					vCurrRes.fDoesNotExist = true;
    					for(int j = 0; j < vListUriRes.size(); j++){
    						String vUriRes = (String)vListUriRes.get(j);
    						if(vGenItem.fUriRes.matcher(vUriRes).matches()){
    							vCurrRes.fUriRes = vUriRes;
    							vCurrRes.fDoesNotExist = false;
    							vListRes.add(vCurrRes);
    							break;
    						}
    					}
    				} else {
    					// Same folder check as for the first record; the definition found here
    					// stays in vResDef for the length check below.
    					vCurrRes.fUriRes = "";
    					
    					// Cas monoresource
      					vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef, null, null, null);
      					if(vResDef.hIsFolder()){
       						vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef,"/" + pPreviousItemDef.hGetCode(), null, null);
    						vCurrRes.fDoesNotExist = vResDef == null;
   						}          					
    					vListRes.add(vCurrRes);
    				}
    			}
    			// Error and warning texts are both added through hAddContentError with the same
    			// key. A missing resource skips both the length check and the entry's module.
    			if(vCurrRes.fDoesNotExist){
        			if(vGenItem.fErrorIfNotExist != null){
         				pItem.hAddContentError("system.missingfile", vGenItem.fErrorIfNotExist, null);
        			}
        			if(vGenItem.fWarningIfNotExist != null){
         				pItem.hAddContentError("system.missingfile", vGenItem.fWarningIfNotExist, null);
        			}
    			} else {
        			if(vGenItem.fErrorIfLength0 != null || vGenItem.fWarningIfLength0 != null){
        				// With a stream attached, one byte is read from its cached stream.
        				// Otherwise the resource length decides, and when no definition is found
        				// the resource counts as empty.
        				boolean vIsLen0 = true;
        				if(vCurrRes.fStream != null){
        					InputStream vStr = vCurrRes.fStream.hGetCachedInputStream();
        					if(vStr.read() >= 0){
        						vIsLen0 = false;
        					}
        					vStr.close();
        				} else {
        					if(vResDef == null){
            					vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef, vCurrRes.fUriRes, null, null);
            					// A folder at the path is replaced by the /code file inside it, as
            					// for the main resource.
            					if(vResDef != null && vResDef.hIsFolder()){
         							vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef,"/" + pPreviousItemDef.hGetCode(), null, null);
          						}
        					}
        					if(vResDef != null){
            					if(vResDef.hGetLength() > 0){
            						vIsLen0 = false;
            					}
        					}
        				}
        				if(vIsLen0){
	            			if(vGenItem.fErrorIfLength0 != null){
	             				pItem.hAddContentError("system.emptyfile", vGenItem.fErrorIfLength0, null);
	            			}
	            			if(vGenItem.fWarningIfLength0 != null){
	             				pItem.hAddContentError("system.emptyfile", vGenItem.fWarningIfLength0, null);
	            			}
        				}
        			}
       				// Appel du module general au format. Attention, la gestion des erreurs est générale et prioritaire
            		if(vGenItem.fModule != null){
            			// The record's stream is opened here if it has none yet, and any later
            			// entry using the same record shares it.
            			xCallGenItemModule(pItem, vGenItem.fModule, vCurrRes.fUriRes, vCurrRes.getStreamHandler(fItemType, pPreviousItemDef));
           			}           			
   				}
  			}
  			// Streams opened here are closed and purged, but the caller's handler is left open for
  			// the write in hSaveItem.
  			for(int j = 0; j < vListRes.size(); j++){
  				Res vRes = (Res)vListRes.get(j);
  				if(vRes.fStream != null && vRes.fStream != pStreamHandler) vRes.fStream.hCloseAndPurgeCache();
  			}
 	    }
	}


	public boolean isCreateDefaultFile() {
		return fCreateDefaultFile;
	}


	public void setCreateDefaultFile(boolean createDefaultFile) {
		this.fCreateDefaultFile = createDefaultFile;
	}
}
