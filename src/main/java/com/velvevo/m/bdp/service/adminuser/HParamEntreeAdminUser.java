/*
 * Copies the admin-user form fields from an HTTP request into public fields, which
 * HSDialogAdminUser reads when it creates or updates a user.
 */
package com.velvevo.m.bdp.service.adminuser;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class HParamEntreeAdminUser extends HInitParams {

	public String fLastname = null;
	public String fFirstname = null;
	public String fEmail = null;
	public String fPasswrd = null;
	public List fRights = null;

	public static final String PARAM_LASTNAME = "lastname";

	public static final String PARAM_FIRSTNAME = "firstname";

	public static final String PARAM_EMAIL = "email";

	public static final String PARAM_PASSWRD = "passwrd";

	public static final String PARAM_RIGHTS = "rights";

	public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pVariablePath) throws Exception {
		fLastname = pRequest.getParameter(PARAM_LASTNAME);
		fFirstname = pRequest.getParameter(PARAM_FIRSTNAME);
		fEmail = pRequest.getParameter(PARAM_EMAIL);
		fPasswrd = pRequest.getParameter(PARAM_PASSWRD);
		{
			// The rights are split on spaces, so "admin read" gives [admin, read], and runs of
			// spaces yield no empty tokens. When the parameter is absent or empty, fRights keeps
			// its earlier value, which is null on a fresh instance.
			String lValue = pRequest.getParameter(PARAM_RIGHTS);
			if (lValue != null && lValue.length() > 0) {
				fRights = new ArrayList();
				StringTokenizer lST = new StringTokenizer(lValue, " ");
				while (lST.hasMoreTokens()) {
					fRights.add(lST.nextToken());
				}
			}
		}
	}
}
