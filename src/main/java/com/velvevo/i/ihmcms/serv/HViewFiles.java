/*
 * Serves a folder listing as a JavaScript snippet when the dialog holds a WebDAV PROPFIND result,
 * and otherwise hands the request to the servlet result page. xService writes the source path and
 * the first resource of the list as the root object. When the request depth is above zero, it then
 * writes the other entries, sorted by display name, as its children. xWriteRes writes the fields
 * of one resource as object properties. The request parameters withItemsTypes and onlySpaces turn
 * on the output of item type parents and filtering down to space entries.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.m.bdp.service.viewfiles.HSDialogViewFiles;
import com.velvevo.m.bdp.service.viewfiles.HWebdavResourceItem;
import com.velvevo.m.bdp.service.viewfiles.IHFile;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.IHWebdavResource;
import com.velvevo.m.co.dialog.webdav.WResultatPropfind;
import com.velvevo.s.fw.utils.HCharSeqUtil;

import java.io.Writer;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HViewFiles extends HServletBase{
	
	@Override
	public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception {
		HSDialogViewFiles vDialog = (HSDialogViewFiles) pDialog;
		Object vRes = vDialog.hGetPageResultatDav();
		if (vRes instanceof WResultatPropfind) {
			hSetContentType(pResp, "text/plain; charset=UTF-8");  
			Writer vWriter = hGetWriterUTF8(pResp);        
			try{
				boolean vWithItemsTypes = pReq.getParameter("withItemsTypes")!=null;
				boolean vOnlySpaces = pReq.getParameter("onlySpaces")!=null;
				List vList = ((WResultatPropfind)vRes).hGetListRessources();
				if(vOnlySpaces){
					// Filtering starts at index 1, so the root entry at index 0 is kept whatever
					// its type. i only advances when an entry is kept, because remove shifts the
					// next entry into slot i. Example: types [root, space, file, space] become
					// [root, space, space].
					for(int i = 1 ; i < vList.size();){
						HWebdavResourceItem vResItem = (HWebdavResourceItem)vList.get(i); 
						if(vResItem.hGetType().equals("space")){
							i++;
						}
						else{
							vList.remove(i);
						}
					}
				}
				// Index 0 holds the requested resource itself, which becomes the root object.
				HWebdavResourceItem vResItem = (HWebdavResourceItem)vList.get(0);
				vWriter.write("var vPath = \"");
				hWriteJsString(vDialog.hGetPathSource(), vWriter);
				vWriter.write("\";\n");
				vWriter.write("var vItem = {");
				xWriteRes(vWriter, vResItem, vWithItemsTypes);
				vWriter.write(",nbr:");
				// nbr counts the root plus its remaining children after filtering, so a root with
				// two spaces gives 3.
				vWriter.write(HCharSeqUtil.hGetIntToString(vList.size()));
				if (vDialog.hGetRequestDepth() > 0){
					vWriter.write(",ch:[");
					// The root is removed before sorting so it stays out of the children array;
					// the list is changed in place.
					vList.remove(0);
					Collections.sort(vList, IHWebdavResource.COMPARATOR_ON_DISPLAYNAME);
					for(int i = 0 ; i < vList.size() ; i++){
						vResItem = (HWebdavResourceItem)vList.get(i); 
						vWriter.write(i==0 ? "{" : ",{");
						xWriteRes(vWriter, vResItem, vWithItemsTypes);
						// Each child gets nbr:1 whatever its own contents.
						vWriter.write(",nbr:1}");
					}
					vWriter.write("]};");
				}
				else{
					vWriter.write("};");
				}
			} finally {
				vWriter.close();      
			}     		
		} else if(vRes instanceof IHPageResultatServlet){
        	((IHPageResultatServlet) vRes).hExecute(vDialog, pReq, pResp); 
		}
	}
	
	/**
	 * Writes comma-separated key:value pairs without braces, which the caller supplies. Display
	 * name, title and signature pass through hWriteJsString, while type, package, model and the
	 * space/code pairs are written as they are. Every field other than nm, ty and dt needs an item
	 * definition on the file.
	 */
	public void xWriteRes(Writer pWriter, HWebdavResourceItem pResItem, boolean pWithItemTypes) throws Exception{
		IHFile vFile = pResItem.hGetFile();
		IHItemDefVers vItemDef = vFile.hGetItemDefVers();
		String vUriRes = vFile.hGetUriRes();
		pWriter.write("nm:\"");
		hWriteJsString(pResItem.hGetDisplayName(),pWriter);
		pWriter.write("\",ty:\"");
		pWriter.write(pResItem.hGetType());
		pWriter.write("\"");			
 		if(vItemDef!=null){
 			IHItemType vItemType = vFile.hGetItemType();			
 			String vTitle = vItemDef.hGetTitle();
 			if(vTitle!=null){
  				pWriter.write(",ti:\"");
  				hWriteJsString(vTitle,pWriter);
  				pWriter.write("\""); 				
 			}
 			// st is written only when the file has no resource URI.
 			if(vUriRes==null){
 				pWriter.write(",st:");
 				pWriter.write(HCharSeqUtil.hGetIntToString(vItemDef.hGetStatus()));
 			}
 			if(vFile.hGetStatus()==1){
 				pWriter.write(",le:");
 				pWriter.write(Long.toString(vFile.hGetContentLength()));
 			}
 			String vSgn = vItemDef.hGetSignature();
 			// The item definition's own signature wins, and the item type's signature is the
 			// fallback.
 			if(vSgn == null && vItemType != null) vSgn = vItemType.hGetItemTypeSignature();
 			if(vSgn!=null){
 				pWriter.write(",sgn:\"");
 				hWriteJsString(vSgn,pWriter);
 				pWriter.write("\"");
 			}
 			HModuleXul vModule = hGetModuleXul(vItemType);
 			if(vModule!=null){
 				pWriter.write(",pa:\"");
 				pWriter.write(vModule.hGetPackage(vUriRes));
 				pWriter.write("\",mo:\"");
 				pWriter.write(vModule.hGetModel(vUriRes));
 				pWriter.write("\"");
 			}
 			
 			if(pWithItemTypes && vItemType!=null){
 				List vParents = vItemType.hGetItemTypeParents();
 				// itty holds one quoted "space/code" string per parent, for example
 				// ["s1/a","s1/b"]; an empty parent list gives [""].
 				pWriter.write(",itty:[\"");
 				for(int i = 0 ; i < vParents.size(); i++){
 					HQCode vQCode = (HQCode) vParents.get(i);
 		    		if(i!=0){
 		    			pWriter.write("\",\"");
 		    		}
 		    		pWriter.write(vQCode.hGetSpace());
 		    		pWriter.write("/");
 		    		pWriter.write(vQCode.hGetCode());
 				}
 				pWriter.write("\"]");
 			}
 		}
 		Date vModif = pResItem.hGetModifDate();
 		// dt is the modification time in milliseconds since the epoch.
 		if (vModif!=null){
 			pWriter.write(",dt:");
 			pWriter.write(Long.toString(vModif.getTime()));
 		}
	}
	
}
