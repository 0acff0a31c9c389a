/*
 * Writes the repository's workspace codes as an XML wsps document with one empty wsp element per
 * code, in the order the repository lists them.
 */
package com.velvevo.i.ihmcms.serv.homebdp;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.service.homebdp.HSDialogHomeBdp;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HRoot extends HServletBase{
	
	@Override
	public void xService(HttpServletRequest pReq, HttpServletResponse pResp,IHDialog pDialog) throws Exception{
		HSDialogHomeBdp vDialog = (HSDialogHomeBdp)pDialog;
		hSetContentType(pResp,"text/xml; charset=UTF-8");
		IHXmlWriter vWriter = hGetXmlWriterUTF8(pResp,true);
		try{
			ArrayList vListWsp = new ArrayList();
			// The repository fills the list passed in; each entry is cast to String when written
			// below.
			vDialog.hGetRepository().hListWorkspaces(vListWsp);
			vWriter.hWriteStartTag("wsps");
			vWriter.hWriteAttribut("xmlns","scenari");
			vWriter.hWriteEndOpenTag();
			for(int i = 0;i<vListWsp.size();i++){
				vWriter.hWriteStartTag("wsp");
				vWriter.hWriteAttribut("cd",(String)vListWsp.get(i));
				vWriter.hWriteEndEmptyTag();
			}
			vWriter.hWriteCloseTag("wsps");
		} finally{
			vWriter.hClose();
		}
	}
	
}
