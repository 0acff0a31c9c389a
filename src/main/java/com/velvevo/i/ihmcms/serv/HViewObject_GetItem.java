/*
 * Writes an XML dataItem element describing the dialog's item, followed by a res element
 * describing the resource at the dialog's resource URI. dataItem carries the workspace code and
 * the package and model from the item type's XUL module, with defaults used instead for statuses
 * -1 and -99. The item then writes its own XML straight to the underlying writer. The res lookup
 * retries once with the trailing slash toggled.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.pres.IHModulePres;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.m.bdp.service.viewobject.HSDialogViewObject;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Transmet les caractéristiques d'une ressource dans un item. Si l'item constitue une feuille ou un répertoire, les détails de cette ressource sont fournis.
 */
public class HViewObject_GetItem extends HServletBase{
	
	@Override
	public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception {
		HSDialogViewObject vDialog = (HSDialogViewObject) pDialog;
		hSetContentType(pResp, "text/xml; charset=UTF-8");  
		Writer vW = hGetWriterUTF8(pResp);        
		// The XML writer and hWriteItem both write to vW, so the start tag is closed with
		// hWriteEndOpenTag before hWriteItem runs, which keeps the output in order.
		HXmlWriterIO vWriter =  new HXmlWriterIO(vW);
		try{
			// -- ITEM --
			IHItem vItem = vDialog.hGetItem();
			String vUriRes = vDialog.hGetUriRes();
			IHItemType vItemType = vItem.hGetItemType();
			HModuleXul vModuleXul = hGetModuleXul(vItemType);
			vWriter.hWriteStartTag("dataItem");
			vWriter.hWriteAttribut("xmlns", "scenari");
			vWriter.hWriteAttribut("wsp", vDialog.hGetWorkspace().hGetCodeWorkspace());
			// Statuses -1 and -99 get the default package and null-item model and skip the module
			// and title lookups.
			if((vItem.hGetStatus() == -1) || (vItem.hGetStatus() == -99)){
				vWriter.hWriteAttribut("pack", sDefaultPack);
				vWriter.hWriteAttribut("model", sModelItemNull);
			}
			else{
				if(vModuleXul!=null){
					vWriter.hWriteAttribut("pack", vModuleXul.hGetPackage(vUriRes));
					vWriter.hWriteAttribut("model", vModuleXul.hGetModel(vUriRes));
				}
				// tiSs is written only when the item type has a presentation module that gives a
				// title.
				IHModulePres vModulePres = vItemType != null ? vItemType.hGetModulePres() : null;
				if(vModulePres != null && vModulePres.hGetTitleItemType() != null){
					vWriter.hWriteAttribut("tiSs", vModulePres.hGetTitleItemType());
				}
			}
			vWriter.hWriteEndOpenTag();
			vItem.hWriteItem(vW);

			// -- RES --
			if(vItemType!=null){
				IHContentAccess vContentAccess = vDialog.hGetWorkspace().hGetRepository().hGetContentAccess();
				IHResourceDef vRes = vContentAccess.hGetResourceDef(vItem, vUriRes, null, null);
				if(vRes==null && vUriRes != null){
					// On a pas trouvé de ressource à l'adr fourni, on fait un tentative en inversant le '/' final
					if(vUriRes.charAt(vUriRes.length()-1)=='/') vUriRes = vUriRes.substring(0,vUriRes.length()-1);
					else vUriRes = vUriRes.concat("/");
					vRes = vContentAccess.hGetResourceDef(vItem, vUriRes, null, null);
				}
				if(vRes==null){
					// The same len="0" element is written when no resource is found and when the
					// item has no type.
					vWriter.hWriteStartTag("res");
					vWriter.hWriteAttribut("len", "0");
					vWriter.hWriteEndEmptyTag();
				}
				else if(vRes.hIsFolder()){
					vWriter.hWriteStartTag("res");
					// The resource URI "." is reported as the root "/".
					if(vRes.hGetUriRes().equals("."))vWriter.hWriteAttribut("urires", "/");
					else{
						vWriter.hWriteAttribut("urires", vRes.hGetUriRes());
						if(!vRes.hIsFolder()) vWriter.hWriteAttribut("len", Integer.toString(vRes.hGetLength()));
					}
					// The modification date is formatted by the dialog.
					vWriter.hWriteAttribut("updt", vDialog.hFormatDate(vRes.hGetLastModif()));
					vWriter.hWriteEndEmptyTag();
				}
				else{
					// A plain resource gets its length and date but no urires attribute.
					vWriter.hWriteStartTag("res");
					vWriter.hWriteAttribut("len", Integer.toString(vRes.hGetLength()));
					vWriter.hWriteAttribut("updt", vDialog.hFormatDate(vRes.hGetLastModif()));
					vWriter.hWriteEndEmptyTag();
				}
			}
			else{
				vWriter.hWriteStartTag("res");
				vWriter.hWriteAttribut("len", "0");
				vWriter.hWriteEndEmptyTag();				
			}
			vWriter.hWriteCloseTag("dataItem");
		} finally {
			// Closing in finally ends the response even when writing throws.
			vWriter.hClose();      
		}  
		
	}

}
