/*
 * Turns the outcome of a commit dialog into an HTTP status. A dialog error yields 500 and is
 * logged. A successful Commit yields 200 with no body, and other actions leave the status unset
 * here.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.gencommit.SvcGenCommitDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SenderGenCommit extends SenderHttpResponseBase { 
		
	@Override
	public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {		
		SvcGenCommitDialog vDialog = (SvcGenCommitDialog)pDialog;
		String vCdAction = vDialog.hGetCdAction(); 
		if (vDialog.getError() != null) {
			sendError(vDialog, pReq, pResp);
			return;
		} 
		if (vCdAction.equals("Commit")) {
			pResp.setStatus(HttpServletResponse.SC_OK);
		}
	}
	
	/**
	 * The status is set to 500 before the error check, so it is set even when the dialog holds no
	 * error.
	 */
	protected void sendError(SvcGenCommitDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) {
		pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		if (pDialog.getError() != null) LogMgr.publishMessage(pDialog.getError());		
	}
}
