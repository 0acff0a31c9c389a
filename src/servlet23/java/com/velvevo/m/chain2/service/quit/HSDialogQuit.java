/*
 * Handles a quit request as a dialog that needs no authentication. Action "KeepAlive" resets the
 * service's auto-kill counter, and "Quit", the default action, stops the servlet engine. Any other
 * code does nothing. Every call answers with the same shared status-200 result.
 */
package com.velvevo.m.chain2.service.quit;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatSimpleStatus;
import com.velvevo.m.co.service.HSDialog;

public class HSDialogQuit extends HSDialog {
	
	public static final String CDACTION_QUIT = "Quit";
	public static final String CDACTION_KEEPALIVE = "KeepAlive";
	
	public static Object sPageResultat = new WResultatSimpleStatus(200);
	
	public HSDialogQuit(WServiceQuit pService) {
		super(pService);
	}
	
	@Override
  public final Object hGetPageResultat() {
		return sPageResultat;
	}
	
	@Override
  public final boolean hNeedAuthentification() {
		return false;
	}
	
	@Override
	protected final String wGetDefaultCdAction() {
		return CDACTION_QUIT;
	}

	@Override
	protected IHDialog xExecute() throws Exception {
		if(CDACTION_KEEPALIVE.equals(hGetCdAction())) {
			((WServiceQuit)fService).hKeepAlive();
		} else if(CDACTION_QUIT.equals(hGetCdAction())) {
			((WServiceQuit)fService).hQuitApp();
		}
		return this;
	}
	
}
