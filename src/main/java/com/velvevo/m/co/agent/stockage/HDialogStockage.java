/*
 * Dialog of the storage agent. Its default action, StockPaires, passes each "name=value" entry of
 * its input parameters to HAgentStockage.hSavePaire, and other actions go to the parent dialog.
 */
package com.velvevo.m.co.agent.stockage;

import com.velvevo.m.co.agent.HADialog;
import com.velvevo.m.co.dialog.IHDialog;

public class HDialogStockage extends HADialog
{
	public static final String CDACTION_STOCKPAIRES = "StockPaires";
	public static String sPagePrincipale = "/comp/stockage_main.jsp";
	protected HParamEntreeStockage fParamEntree = new HParamEntreeStockage();

	public Object hGetPageResultat()
	{
		return sPagePrincipale;
	}

	public Object hGetParamsInitializer(Class pClasseInitializer)
	{
			// The same parameter object is returned whatever class is requested.
			return fParamEntree;
	}

	protected String wGetDefaultCdAction()
	{
		return CDACTION_STOCKPAIRES; //Par défaut, on fait le stockage des paires
	}
	

	protected IHDialog xExecute() throws Exception
	{
		IHDialog ret = this;
		if (CDACTION_STOCKPAIRES.equals(hGetCdAction())){
			String[] p = fParamEntree.fPaires;
			if (p!=null){
				for (int i = 0; i < p.length; i++)
				{
					// The split is at the first '=', so "a.b=x=y" stores "x=y" under a.b. Entries
					// with no '=' or an empty name are skipped.
					int idx = p[i].indexOf('=');
					if(idx>0){
						String vname = p[i].substring(0, idx);
						String vvalue = p[i].substring(idx+1);
						((HAgentStockage)fAgent).hSavePaire(vname, vvalue);
					}
				}
			}
		}
		else {
			ret = super.xExecute();
		}
		return ret;
	}
	
}
