/*
 * Reads the values of the "paire" parameter from either a parameter map or a servlet request, and
 * each init method overwrites fPaires.
 */
package com.velvevo.m.co.agent.stockage;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HParamEntreeStockage extends HInitParams
{
	public HParamEntreeStockage()
	{
		
	}	

	public static final String PARAM_PAIRE = "paire";
	public String[] fPaires;
	
	public void hInitFromMap(IHDialog pDialog, Map params){
		// The map value must be a String array, or the cast throws. A missing key sets fPaires to
		// null.
		fPaires = (String[]) params.get(PARAM_PAIRE);
	}
	public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest req, String pCdAction)
	{
		fPaires = req.getParameterValues(PARAM_PAIRE);
	}

}
