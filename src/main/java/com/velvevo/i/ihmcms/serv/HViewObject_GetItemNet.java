/*
 * Streams the network of item definitions reachable from the dialog's item as either a JavaScript
 * array literal (request parameter format=JS) or an XML iNetList document. For each item it writes
 * identity, title, signature, status, the package and model of its item type's XUL module (or
 * defaults), and its chain of pointers to other items. Both branches share the same data path:
 * dialog, then item net context, then list, then per-item item type lookup in the workspace.
 * Failures while writing are logged rather than rethrown, and the writer is closed in every case.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HQCode;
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

public class HViewObject_GetItemNet extends HServletBase{
	
	@Override
	public void xService(HttpServletRequest pReq, HttpServletResponse pResp,IHDialog pDialog) throws Exception{
		HSDialogViewObject vDialog = (HSDialogViewObject)pDialog;
		HItemDefVersNet vItemDefNet = vDialog.hGetItemDefVersNet();
		
		String vFormat = pReq.getParameter("format");
		// Only the parameter's presence counts, so any value, even an empty one, turns on the item
		// type parents output.
		boolean vWithItemsTypes = pReq.getParameter("withItemsTypes") != null;
		// The comparison is case-sensitive: "js", an absent parameter or any other value all fall
		// through to the XML branch.
		if(vFormat != null && vFormat.equals("JS")){
			hSetContentType(pResp,"text/plain; charset=UTF-8");
			Writer vW=hGetWriterUTF8(pResp);
			try{
				// With no item net the JS response body stays empty, not even an empty array.
				if(vItemDefNet != null){
					// The list comes from the net context shared through the dialog's item, so it
					// covers every item in that net, not only the dialog's item.
					List vList = vItemDefNet.fNetContext.hGetListItemDefVersNet();
					vW.write("var vList = [");
					for(int i = 0;i<vList.size();i++){
						HItemDefVersNet vItem = (HItemDefVersNet)vList.get(i);
						IHItemType vItemType = vDialog.hGetWorkspace().hGetItemType(vItem.getUriSs());
						HModuleXul vModuleXul = hGetModuleXul(vItemType);
						// Only the first element omits the leading comma, giving [{...},{...}]
						// without a trailing separator.
						vW.write(i==0?"{urn:\"":",{urn:\"");
						vW.write(vItem.hGetSpace());
						vW.write("/");
						vW.write(vItem.hGetCode());
						vW.write("\",ti:\"");
						hWriteJsString(vItem.fTitle,vW);
						String vSgn = vItem.hGetSignature();
						// An item-level signature takes precedence; the item type's signature is
						// used only when the item has none.
						if(vSgn == null && vItemType != null) vSgn = vItemType.hGetItemTypeSignature(); 
						if(vSgn!=null){
							vW.write("\",sgn:\"");
							hWriteJsString(vSgn,vW);							
						}
						
						vW.write("\",dt:");
						/* ModifDt.getTime() a la même précision que Date.now() */
						vW.write(Long.toString(vItem.fModifDt.getTime())); 
						vW.write(",st:");
						vW.write(HCharSeqUtil.hGetIntToString(vItem.hGetStatus()));
						// In this branch a resolved XUL module wins even for status -1; the XML
						// branch tests status -1 first. The mo string is left unterminated here
						// and closed by the itty or else branch below.
						if(vModuleXul!=null){
							vW.write(",pa:\"");
							vW.write(vModuleXul.hGetPackage(null));
							vW.write("\",mo:\"");
							vW.write(vModuleXul.hGetModel(null));
						}else if(vItem.hGetStatus()==-1){
							vW.write(",pa:\"");
							vW.write(sDefaultPack);
							vW.write("\",mo:\"");
							vW.write(sModelItemNull);
						}else{
							vW.write(",pa:\"");
							vW.write(sDefaultPack);
							vW.write("\",mo:\"");
							vW.write(sDefaultModel);
						}
						// Closes the mo string, then writes the parents as "space/code" strings,
						// e.g. itty:["a/b","c/d"]; an empty parents list yields itty:[""].
						if(vWithItemsTypes!=false && vItemType!=null){
							List vParents=vItemType.hGetItemTypeParents();
							vW.write("\",itty:[\"");
							for(int j=0; j<vParents.size(); j++){
								HQCode vQCode=(HQCode)vParents.get(j);
								if(j!=0) vW.write("\",\"");
								vW.write(vQCode.hGetSpace());
								vW.write("/");
								vW.write(vQCode.hGetCode());
							}
							vW.write("\"]");
						}else{
							vW.write("\"");
						}
						// Each pointer opens a ptr object that is not closed in this loop, so
						// later pointers nest inside earlier ones: two pointers give
						// ptr:{...,ptr:{...}}.
						HItemDefVersNet.HPointer vPtr = vItem.fFirstPointer;
						int vCountPtrs = 0;
						for(;vPtr!=null;vPtr=vPtr.fNextPointer){
							vCountPtrs++;
							vW.write(",ptr:{ns:\"");
							vW.write(vPtr.fNameNs);
							vW.write("\",nm:\"");
							vW.write(vPtr.fName);
							if(vPtr.fType == 1){
								vW.write("\",ty:1");
							}else if(vPtr.fType == -1){
								vW.write("\",ty:-1");
							}else if(vPtr.fType == 2){
								vW.write("\",ty:2");
							}else if(vPtr.fType == -2){
								vW.write("\",ty:-2");
							}
							vW.write(",urn:\"");
							HItemDefVersNet vItemPtd = vPtr.hGetItemDest();
							// An unresolved destination leaves urn as an empty string.
							if(vItemPtd!=null){
								vW.write(vItemPtd.hGetSpace());
								vW.write("/");
								vW.write(vItemPtd.hGetCode());
							}
							if(vPtr.fParams!=null){
								vW.write("\",par:\"");
								hWriteJsString(vPtr.fParams,vW);
							}
							vW.write("\"");
						}
						// Closes one brace per nested ptr object opened above, then the item's own
						// brace.
						for(int j=0; j<vCountPtrs; j++){
							vW.write('}');
						}
						vW.write('}');
					}
					vW.write("]");
				}
			}catch(Exception ex){
				HLogMgr.hPublishException(ex,"Echec à la construction de l'itemDefNet (format JS) : "+vDialog.hGetUri());
			}finally{
				vW.close();
			}
			return;
		}else{
			hSetContentType(pResp,"text/xml; charset=UTF-8");
			Writer vW=hGetWriterUTF8(pResp);
			HXmlWriterIO vWriter = new HXmlWriterIO(vW);
			try{
				vWriter.hWriteStartTag("iNetList");
				vWriter.hWriteAttribut("xmlns","scenari");
				vWriter.hWriteEndOpenTag();
				// With no item net the response is an empty iNetList element.
				if(vItemDefNet != null){
					List vList = vItemDefNet.fNetContext.hGetListItemDefVersNet();
					for(int i = 0;i<vList.size();i++){
						HItemDefVersNet vItem = (HItemDefVersNet)vList.get(i);
						IHItemType vItemType = vDialog.hGetWorkspace().hGetItemType(vItem.getUriSs());
						HModuleXul vModuleXul = hGetModuleXul(vItemType);
						vWriter.hWriteStartTag("iNet");
						vWriter.hWriteAttribut("i",Integer.toString(vItem.hGetId()));
						vWriter.hWriteAttribut("sp",vItem.hGetSpace());
						vWriter.hWriteAttribut("cd",vItem.hGetCode());
						vWriter.hWriteAttribut("status", HCharSeqUtil.hGetIntToString(vItem.hGetStatus()));
						if(vItem.hGetTitle()!=null) vWriter.hWriteAttribut("ti",vItem.hGetTitle());
						if(vItem.hGetSignature()!=null) 
							vWriter.hWriteAttribut("sgn",vItem.hGetSignature());
						else if (vItemType != null && vItemType.hGetItemTypeSignature()!=null)
							vWriter.hWriteAttribut("sgn",vItemType.hGetItemTypeSignature());
						if(vItemType != null){
							vWriter.hWriteAttribut("spSs",vItemType.hGetSpace());
							vWriter.hWriteAttribut("cdSs",vItemType.hGetCode());
						}
						// Status -1 forces the null-item model regardless of any module, unlike
						// the JS branch.
						if(vItem.hGetStatus()==-1){
							vWriter.hWriteAttribut("pack",sDefaultPack);
							vWriter.hWriteAttribut("model",sModelItemNull);
						}else if(vModuleXul!=null){
							vWriter.hWriteAttribut("pack",vModuleXul.hGetPackage(null));
							vWriter.hWriteAttribut("model",vModuleXul.hGetModel(null));
						}else{
							vWriter.hWriteAttribut("pack",sDefaultPack);
							vWriter.hWriteAttribut("model",sDefaultModel);
						}
						// Items without pointers are written as empty elements; otherwise pointer
						// children are added and the iNet element closed explicitly.
						if(vItem.fFirstPointer != null){
							vWriter.hWriteEndOpenTag();
							for(HItemDefVersNet.HPointer vPtr = vItem.fFirstPointer;vPtr!=null;vPtr=vPtr.fNextPointer){
								vWriter.hWriteStartTag("ptr");
								// Here the raw destination URI is written, whereas the JS branch
								// rebuilds space/code from the resolved destination item.
								vWriter.hWriteAttribut("refi",vPtr.fUriDest);
								vWriter.hWriteAttribut("ns",vPtr.fNameNs);
								vWriter.hWriteAttribut("nm",vPtr.fName);
								if(vPtr.fType == 1){
									vWriter.hWriteAttribut("type","RefDesc");
								}else if(vPtr.fType == -1){
									vWriter.hWriteAttribut("type","RefAsc");
								}else if(vPtr.fType == 2){
									vWriter.hWriteAttribut("type","LinkDesc");
								}else if(vPtr.fType == -2){
									vWriter.hWriteAttribut("type","LinkAsc");
								}
								// Pointer parameters become the element's text content, so only
								// pointers with parameters get a closing tag.
								if(vPtr.fParams != null){
									vWriter.hWriteEndOpenTag();
									vWriter.hWriteText(vPtr.fParams);
									vWriter.hWriteCloseTag("ptr");
								}else{
									vWriter.hWriteEndEmptyTag();
								}
							}
							vWriter.hWriteCloseTag("iNet");
						}else{
							vWriter.hWriteEndEmptyTag();
						}
					}
				}
				vWriter.hWriteCloseTag("iNetList");
			}catch(Exception ex){
				HLogMgr.hPublishException(ex,"Echec à la contrsuction de l'itemDefNet : "+vDialog.hGetUri());
			}finally{
				vWriter.hClose();
			}
			return;
		}
	}
	
}
