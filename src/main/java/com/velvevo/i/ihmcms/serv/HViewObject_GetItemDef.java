/*
 * Describes the dialog's item definition in one of two forms, chosen by the format parameter. With
 * format=filePath it writes as plain text the file path that content access gives for the
 * resource. Otherwise it writes an itemDef XML element with space, code, resource URI, item type,
 * title, signature, status, package and model, plus one ss child per other parent type. In both
 * branches an exception is logged with the dialog URI and not rethrown, and the writer is closed
 * in finally.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.m.bdp.service.viewobject.HSDialogViewObject;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.HCharSeqUtil;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Transmet des informations sur l'itemDef, ce qui comprend : Space, Code, Status, uri fichier et son type.
 */
public class HViewObject_GetItemDef extends HServletBase{
	
	@Override
	public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception {
		HSDialogViewObject vDialog = (HSDialogViewObject) pDialog;
		String vFormat = pReq.getParameter("format");
		if((vFormat != null) && vFormat.equals("filePath")){
			hSetContentType(pResp, "text/plain; charset=UTF-8");
			Writer vW = hGetWriterUTF8(pResp);        
			try{
				IHItemDef vItem = vDialog.hGetItemDef();
				// A status of zero or below, or a null path, leaves the body empty.
				if(vItem.hGetStatus()>0){
					String vPath = vDialog.hGetWorkspace().hGetRepository().hGetContentAccess().hGetUrlFileFormat(vItem, vDialog.hGetUriRes(), null, null);
					if(vPath != null) vW.write(vPath);
				}
			} catch(Exception e){
				// Erreur durant la production d'informations
				HLogMgr.hPublishException(e, "Echec à la construction de l'itemDef - format FilePath : "+vDialog.hGetUri());
			} finally {
				vW.close();      
			}  
		}
		else{
			hSetContentType(pResp, "text/xml; charset=UTF-8");
			Writer vW = hGetWriterUTF8(pResp);        
			HXmlWriterIO vWriter =  new HXmlWriterIO(vW);
			try{
				IHItemDef vItem = vDialog.hGetItemDef();
				String vUriRes = vDialog.hGetUriRes();
				vWriter.hWriteStartTag("itemDef");
				vWriter.hWriteAttribut("xmlns", "scenari");
				// Without an item definition, the element is built from the space and code held by
				// the dialog, with status -1 and the default package and model.
				if(vItem==null){
					vWriter.hWriteAttribut("sp", vDialog.hGetSpace());
					vWriter.hWriteAttribut("cd", vDialog.hGetCodeItem());
					vWriter.hWriteAttribut("status", "-1");
					vWriter.hWriteAttribut("pack", sDefaultPack);
					vWriter.hWriteAttribut("model", sModelItemNull);
					vWriter.hWriteEndEmptyTag();
				}
				else{
					// The item type is resolved through the workspace from the definition's
					// getUriSs value.
					IHItemType vItemType = vDialog.hGetWorkspace().hGetItemType(vItem.getUriSs());
					HModuleXul vModuleXul = hGetModuleXul(vItemType);
					vWriter.hWriteAttribut("sp", vItem.hGetSpace());
					vWriter.hWriteAttribut("cd", vItem.hGetCode());
					if(vUriRes!=null) vWriter.hWriteAttribut("uriRes", vUriRes);
					if(vItemType!=null){
						vWriter.hWriteAttribut("spSs", vItemType.hGetSpace());
						vWriter.hWriteAttribut("cdSs", vItemType.hGetCode());
					}
					if(vItem.hGetTitle()!=null) vWriter.hWriteAttribut("ti", vItem.hGetTitle()); 
					// The definition's own signature wins, and the item type's signature is the
					// fallback.
					if(vItem.hGetSignature() != null){
						vWriter.hWriteAttribut("sgn", vItem.hGetSignature());
					}
					else if((vItemType != null) && (vItemType.hGetItemTypeSignature() != null)){
						vWriter.hWriteAttribut("sgn", vItemType.hGetItemTypeSignature());
					}
					vWriter.hWriteAttribut("status", HCharSeqUtil.hGetIntToString(vItem.hGetStatus()));
					// Status -1 takes the default package and model even when a module exists; any
					// other status writes package and model only when a module is found.
					if(vItem.hGetStatus()==-1 ){
						vWriter.hWriteAttribut("pack", sDefaultPack);
						vWriter.hWriteAttribut("model", sModelItemNull);
					}
					else if(vModuleXul!=null){
						vWriter.hWriteAttribut("pack", vModuleXul.hGetPackage(vUriRes));
						vWriter.hWriteAttribut("model", vModuleXul.hGetModel(vUriRes));
					}
					List vParents;
					// vParents is assigned only when vItemType is non-null; a parent list with one
					// entry or none closes the element as empty.
					if((vItemType==null) || ((vParents=vItemType.hGetItemTypeParents()).size()<=1)){
						vWriter.hWriteEndEmptyTag();
					}
					else{	
						vWriter.hWriteEndOpenTag();
						for(int i = 0 ; i < vParents.size(); i++){
							HQCode vQCode = (HQCode) vParents.get(i);
							// The parent equal to the item type itself is skipped. Example:
							// parents [A, B, C] with type A give ss children for B and C.
							if(vQCode.hGetCode().equals(vItemType.hGetCode()) && vQCode.hGetSpace().equals(vItemType.hGetSpace())) continue;
							vWriter.hWriteStartTag("ss");
							vWriter.hWriteAttribut("sp", vQCode.hGetSpace());
							vWriter.hWriteAttribut("cd", vQCode.hGetCode());
							vWriter.hWriteEndEmptyTag();
						}
						vWriter.hWriteCloseTag("itemDef");
					}
				}
			} catch(Exception e){
				// Erreur durant la production d'informations
				HLogMgr.hPublishException(e, "Echec à la construction de l'itemDef : "+vDialog.hGetUri());
			} finally {
				vWriter.hClose();      
			}  
		}
	}
	
}
