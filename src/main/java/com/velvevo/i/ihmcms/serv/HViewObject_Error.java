/*
 * Logs the dialog's error message when one is set and answers with HTTP status 500 and no body.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.service.viewobject.HSDialogViewObject;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HViewObject_Error extends HServletBase {
	
	@Override
	public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception {
		HSDialogViewObject vDialog = (HSDialogViewObject) pDialog;
		if(vDialog.hGetErrorMessage()!=null){
			HLogMgr.hPublishMessage(vDialog.hGetErrorMessage());
		}
		// The status is set even when there was no message to log.
		pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	
}
