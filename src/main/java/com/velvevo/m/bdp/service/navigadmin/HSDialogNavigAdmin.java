/*
 * Dialog of the navigation admin service. For the default Show action it returns itself, so
 * /serv/navigadmin.jsp is the result page. Every other action goes to the parent dialog.
 */
package com.velvevo.m.bdp.service.navigadmin;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;

public class HSDialogNavigAdmin extends HSDialog {

	public static final String CDACTION_SHOW = "Show";

	public static String sPageResultat = "/serv/navigadmin.jsp";

	public HSDialogNavigAdmin(WServiceNavigAdmin pService) {
		super(pService);
	}

	public final Object hGetPageResultat() {
		return sPageResultat;
	}
	
	protected final String wGetDefaultCdAction(){
		return CDACTION_SHOW;
	}

	@Override
	protected final IHDialog xExecute() throws Exception {
		IHDialog lDialogSuite=this;
		String lCdAction=hGetCdAction();
		if (!CDACTION_SHOW.equals(lCdAction)) lDialogSuite = super.xExecute();
		return lDialogSuite;
	}

}
