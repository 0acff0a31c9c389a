/*
 * Navigation-admin service holding the functions list, which its loader fills with HAdminFunc
 * objects in tag order; each hNewDialog call creates a new HSDialogNavigAdmin bound to this
 * service.
 */
package com.velvevo.m.bdp.service.navigadmin;

import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

import java.util.ArrayList;
import java.util.List;

public class WServiceNavigAdmin extends WService {

    protected List fFunctions = new ArrayList();

    private static final long serialVersionUID = -1L;

    /*
     ****************************************************************************************************
     * Acceder aux dialogues
     ****************************************************************************************************
     */

    public final IWSDialog hNewDialog() {
        return new HSDialogNavigAdmin(this);
    }
    
    /**
     * Returns the list itself, so callers see functions the loader adds later.
     */
    public final List hGetFunctions() {
        return fFunctions;
    }

}
