/*
 * Turns the WebDAV result held by a DialogViewDav into the HTTP response. A propfind result is
 * written as JSON: the first resource becomes the top-level object, and when the request depth is
 * above zero the other resources are sorted by display name under "ch". An error result is sent as
 * an XML log message with its status, or as a bare status error when it has no message. A result
 * that is itself an ISenderHttpResponse writes the response, and any other type raises an
 * exception. writeResJson, writeSrcNodeJson and writeResJsonOldData share one serializer and one
 * fields collector for every node written.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.service.viewdav.DialogViewDav;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.HWebdavCodes;
import com.velvevo.m.co.dialog.webdav.IHWebdavResource;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.dialog.webdav.WResultatPropfind;
import com.velvevo.m.co.service.sourcedav.HSourceDavResource;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.versions.SrcFeatureVersions;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.universe.execframe.httpservlet.ISenderHttpResponse;

import java.io.Writer;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("deprecation")
public class SenderViewDav extends SenderHttpResponseBase{
	
	// Field keys par défaut pour la construction de la réponse JSON
	public static String		sDefaultFieldKeys	= "basis*item";
	
	/**
	 * Methode appelée pour générer la réponse. Différents formats de résultats sont gérés :
	 * <ul>
	 * 	<li>un résultat de propfind (WResultatPropfind), écrit en JSON</li>
	 * 	<li>une erreur (WResultatError)</li>
	 * 	<li>un ISenderHttpResponse qui écrit lui-même la réponse</li>
	 * </ul>
	 * @param pDialog L'objet Dialog
	 * @param pReq La requête Http
	 * @param pResp La réponse Http
	 * @throws Exception En cas d'exception lors de l'écriture de la réponse
	 */
	@Override
	public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		// Any other dialog type makes this cast throw ClassCastException.
		final DialogViewDav vDialog=(DialogViewDav)pDialog;
		final Object vResultatDav=vDialog.hGetPageResultatDav();
		// Cas vResultatDav est une WResultatPropfind
		if (vResultatDav instanceof WResultatPropfind) {
			this.hSetContentType(pResp,"text/plain; charset=UTF-8");
			Writer vWriter=this.hGetWriterUTF8(pResp);
			try {
				// Filtering is on whenever the parameter is present, even with an empty value.
				boolean vOnlySpaces = pReq.getParameter("onlySpaces")!= null;			
				List<HSourceDavResource> vResources = (List<HSourceDavResource>)((WResultatPropfind)vResultatDav).hGetListRessources();
				if (vOnlySpaces) {
					// Supprime les items et ressources de la liste des ressources lues
					for(int i=1; i< vResources.size(); ) {
						// Index 0, the requested resource, is always kept. i only advances when a
						// resource is kept, because remove(i) shifts the next one into slot i. A
						// resource stays only when hValidUriSpace returns 0 for its URI.
						if (HQCode.hValidUriSpace(vResources.get(i).hGetUriInRoot(), true)==0) {
							i++;
							continue;
						}
						vResources.remove(i);
					}
				}
				String vFieldKeys=pReq.getParameter("fields");
				// Without a "fields" parameter the default key list is used.
				if (vFieldKeys==null) vFieldKeys=sDefaultFieldKeys;
				IFieldsCollector vFieldCollector=FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
				int vHistory=0;
				String vHisto=pReq.getParameter("history");
				// An empty value keeps 0; a non-numeric value throws NumberFormatException.
				if (vHisto!=null && vHisto.length()>0) 	vHistory=Integer.parseInt(vHisto);
				boolean vVersions=false;
				String vVers=pReq.getParameter("versions");
				// Only the value 1 turns versions on; "true" throws NumberFormatException.
				if (vVers!=null) vVersions=Integer.parseInt(vVers)==1;
				JsonSerializer vSer=new JsonSerializer(vWriter);
				// An empty resource list makes get(0) throw IndexOutOfBoundsException.
				HSourceDavResource vParentRes=vResources.get(0);
				vSer.startObject();
				writeResJson(vSer, vFieldCollector, vParentRes, vHistory, vVersions);
				vSer.key("nbr");
				// Counts the parent plus the resources left after filtering, e.g. a parent with 3
				// kept children gives 4.
				vSer.valNumber(vResources.size());
				if (vDialog.hGetRequestDepth()>0) {
					vSer.key("ch");
					vSer.startArray();
					// The parent is removed first so it is not listed among its own children; this
					// changes the list held by the result. Each child then gets nbr 1.
					vResources.remove(0);
					Collections.sort(vResources,IHWebdavResource.COMPARATOR_ON_DISPLAYNAME);
					for (int i = 0; i < vResources.size(); i++) {
						HSourceDavResource vRes = vResources.get(i);
						vSer.startObject();
						writeResJson(vSer, vFieldCollector, vRes, vHistory, vVersions);
						vSer.key("nbr");
						vSer.valNumber(1);
						vSer.endObject();
					}
					vSer.endArray();
				}
				vSer.endObject();
			}
			finally {
				// The writer is closed even when serialization fails, so a truncated JSON body can
				// reach the client.
				vWriter.close();
			}
		}
		// Sinon cas WResultatError
		else if (vResultatDav instanceof WResultatError) {
			WResultatError vErreur = (WResultatError)vResultatDav;
			// The message is published to the log only after its XML has been written and the
			// writer closed.
			if (vErreur.hGetLogMsg()!=null) {
				pResp.setStatus(vErreur.hGetError());
				IXmlWriter vXmlWriter=this.hGetXmlWriterUTF8(pResp, true);
				try {
					vErreur.hGetLogMsg().writeAsXmlFormat(vXmlWriter, true);
				} finally {
					vXmlWriter.close();
				}
				LogMgr.publishMessage(vErreur.hGetLogMsg());
			} else {
				pResp.sendError(vErreur.hGetError(),HWebdavCodes.hGetStatusText(vErreur.hGetError()));
			}

		}
		// Sinon cas on a un ISenderHttpResponse
		else if (vResultatDav instanceof ISenderHttpResponse) {
			((ISenderHttpResponse)vResultatDav).sendDialogResult(vDialog, pReq, pResp);
		}
		else throw new Exception("Send result failed. Unknown type: "+vResultatDav);
	}
	
	
	/**
	 * Writes the node's collected fields, then "ty" and "nm", then up to pHistory history nodes
	 * under "histo" and every version under "vers". For example, pHistory 2 with 5 history nodes
	 * writes the first 2. Each array is still written, empty, when the feature returns null.
	 */
	protected void writeResJson(JsonSerializer pSer,IFieldsCollector pFieldCollector,HSourceDavResource pRes, int pHistory, boolean pIncludeVersions) throws Exception {
		ISrcNode vNode = pRes.hGetSource();
		writeSrcNodeJson(pSer, pFieldCollector, vNode);
		writeResJsonOldData(pSer, pRes);
		if(pHistory>0) {
			pSer.key("histo");
			pSer.startArray();
			List<ISrcNode> vHisto=SrcFeatureHistory.getHistoryNodes(vNode);
			if (vHisto!=null) {
				int vLength=Math.min(vHisto.size(),pHistory);
				for(int i=0;i<vLength;i++) {
					ISrcNode vHistoNode=vHisto.get(i);
					pSer.startObject();
					writeSrcNodeJson(pSer, pFieldCollector, vHistoNode);
					pSer.endObject();
				}
			}
			pSer.endArray();
		}
		if(pIncludeVersions) {
			pSer.key("vers");
			pSer.startArray();
			List<ISrcNode> vVersions=SrcFeatureVersions.getNetVersionNodes(vNode);
			if (vVersions!=null) {
				for(ISrcNode aVersion:vVersions) {
					pSer.startObject();
					writeSrcNodeJson(pSer, pFieldCollector, aVersion);
					pSer.endObject();
				}
			}
			pSer.endArray();
		}
	}
	
	/**
	 * Values are skipped when null. resetDatas empties the shared collector so the next node does
	 * not carry over this node's values.
	 */
	private void writeSrcNodeJson(JsonSerializer pSer,IFieldsCollector pFieldCollector, ISrcNode pNode) throws Exception {
		SrcFeatureFields.fillFields(pNode, pFieldCollector);
		pFieldCollector.startIterate();
		String vKey=pFieldCollector.nextDataKey();
		while(vKey!=null) {
			Object vVal = pFieldCollector.getData(vKey);
			if(vVal!=null) {
				pSer.key(vKey);
				pSer.val(vVal);
			}
			vKey=pFieldCollector.nextDataKey();
		}
		pFieldCollector.resetDatas();
	}
	
	/**
	 * "ty" comes from getType using the node's content status, and "nm" is the source name.
	 */
	protected void writeResJsonOldData(JsonSerializer pSer,HSourceDavResource pRes) throws Exception {
		ISrcNode vNode = pRes.hGetSource();
		pSer.key("ty");
		pSer.valString(getType(vNode,vNode.getContentStatus()));
		pSer.key("nm");
		pSer.valString(vNode.getSrcName());
	}
	/**
	 * Items and resources with content status 2 become "itemmulti" or "folder"; any other status
	 * gives "itemmono" or "res". A node type outside the four cases returns null.
	 */
	private String getType(ISrcNode pNode, int pStatus) throws Exception {
		String vRet=null;
		switch(WspSrcUtil.getWspNodeType(pNode.getSrcUri())) {
		case space:
			vRet = "space";
			break;
		case wsp:
			vRet = "wsp";
			break;
		case item:
			// Statut 2 : noeud de type dossier
			if (pStatus==2)
				vRet = "itemmulti";
			else
				vRet = "itemmono";
			break;
		case resource:
			if (pStatus==2)
				vRet = "folder";
			else
				vRet = "res";
			break;
		}
		return vRet;
	}
}
