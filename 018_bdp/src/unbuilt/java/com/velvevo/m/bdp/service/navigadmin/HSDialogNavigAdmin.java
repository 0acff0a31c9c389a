/*
 * Dialog of the navigation-admin service: the default action "Show" does no work and returns the
 * dialog itself, whose result page is the JSP path held in sPageResultat, while any other action
 * code goes to the parent dialog's execution.
 */
package com.velvevo.m.bdp.service.navigadmin;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;

public class HSDialogNavigAdmin extends HSDialog {

    public static final String CDACTION_SHOW = "Show";
    public static String sPageResultat = "/serv/navigadmin.jsp";
    
    public HSDialogNavigAdmin(WServiceNavigAdmin pService){
        super(pService);
    }
    
    public final Object hGetPageResultat() {
        return sPageResultat;
    }

    protected final String wGetDefaultCdAction() {
        return CDACTION_SHOW;
    }
    
    protected final IHDialog xExecute() throws Exception{
        IHDialog vResult = this;
        String vCdAction = hGetCdAction();
        if (CDACTION_SHOW.equals(vCdAction)) {
        }
        else {
            vResult = super.xExecute();
        }
        return vResult;
    }
}
