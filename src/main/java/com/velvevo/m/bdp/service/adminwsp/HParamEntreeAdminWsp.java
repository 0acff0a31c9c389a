/*
 * Copies the workspace form fields of an HTTP request into fields that the workspace create and
 * update actions read.
 */
package com.velvevo.m.bdp.service.adminwsp;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;

public class HParamEntreeAdminWsp extends HInitParams{

	public static final String PARAM_TITLE = "title";
	public static final String PARAM_DESCRIPTION="description";
	public static final String PARAM_USE_HISTORY="useHistory";
	public static final String PARAM_REVAL_ON_SS_CHANGE="revalOnSsChange";


	public String fTitle = null;
	public String fDescription = null;
	protected boolean fUseHistory = false;
	protected boolean fRevalOnSsChange = false;

	public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
		// Title and description stay null when the request lacks them.
		fTitle = pRequest.getParameter(PARAM_TITLE);
		fDescription = pRequest.getParameter(PARAM_DESCRIPTION);
		// Checkbox fields: only the exact value "on" gives true, so an absent parameter (null from
		// getParameter) or any other value gives false.
		fUseHistory = "on".equals(pRequest.getParameter(PARAM_USE_HISTORY));
		fRevalOnSsChange = "on".equals(pRequest.getParameter(PARAM_REVAL_ON_SS_CHANGE));
	}
}
