/*
 * Answers the GetSrc action of a source dialog with a JSON object of field values collected from
 * the dialog's source node. The fields request parameter, or the default key pattern when it is
 * absent, configures a FieldsCollector that SrcFeatureFields fills from the node. Each collected
 * key is then written with its value, in the collector's iteration order. A missing node yields a
 * 500 response and logs the dialog error if there is one.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollector;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SenderWspSrc extends SenderHttpResponseBase { 
	
	/**
	 * Public, static and non-final, so it is shared by all instances and can be reassigned at
	 * runtime.
	 */
	public static String sDefaultFieldKeys = "basis*item"; 
	
	@Override
	public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		
		SvcWspSrcDialog vDialog = (SvcWspSrcDialog)pDialog;
		String vCdAction = vDialog.hGetCdAction(); 
		if (vCdAction.equals("GetSrc")) {
			ISrcNode vSrcNode = vDialog.getSrcNode();
			if (vSrcNode == null) {
				sendError(vDialog, pReq, pResp);
				return;
			} 
			hSetContentType(pResp,  "text/plain; charset=UTF-8");			
			Writer vWriter = hGetWriterUTF8(pResp);
			JsonSerializer vJsonWriter = new JsonSerializer(vWriter);
			try {
				String vFieldKeys = pReq.getParameter("fields");
				// Only an absent parameter falls back to the default; an empty fields value is
				// passed through unchanged.
				if (vFieldKeys == null) vFieldKeys = sDefaultFieldKeys;
				FieldsCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
				SrcFeatureFields.fillFields(vSrcNode, vFields);
				vJsonWriter.startObject();
				vFields.startIterate();				
				for(String vKey = vFields.nextDataKey(); vKey != null; vKey = vFields.nextDataKey()) {
					vJsonWriter.key(vKey);
					vJsonWriter.val(vFields.getData(vKey));
				}
				vJsonWriter.endObject();
			} finally {
				vWriter.close();
			}
		}
	}

	protected void sendError(SvcWspSrcDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) {
		pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		if (pDialog.getError() != null) LogMgr.publishMessage(pDialog.getError());		
	}
	

}
