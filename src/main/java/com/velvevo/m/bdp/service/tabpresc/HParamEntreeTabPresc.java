/*
 * Captures the "module" and "uriagt" request parameters into public fields when a dialog is
 * initialized from a servlet request.
 */
package com.velvevo.m.bdp.service.tabpresc;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;

public class HParamEntreeTabPresc extends HInitParams {
	public static final String PARAM_MODULE = "module";
	public static final String PARAM_URIAGT = "uriagt";
	
	public String fModule = null;
	public String fUriAgt = null;
	
	@Override
	public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
		// Each call overwrites both fields; an absent parameter gives null, discarding any earlier
		// value.
		fModule = pRequest.getParameter(PARAM_MODULE);
		fUriAgt = pRequest.getParameter(PARAM_URIAGT);
	}

	
}
