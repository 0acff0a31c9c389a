/*
 * Viewspace service that creates HSDialogViewSpace dialogs and gives them the repository of
 * another service, whose code is set while loading. The lookup runs once under the instance lock
 * and its result is cached.
 */
package com.velvevo.m.bdp.service.viewspace;

import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.repos.IRepository;

public class WServiceViewSpace extends WService {

  protected IServiceData fCodeServiceRepos = IServiceData.NULL;
  protected IRepository fRepos = null;

  public final IWSDialog hNewDialog() {
    return new HSDialogViewSpace(this);
  }

  public synchronized IRepository hGetRepository(IHDialog pDialog) throws Exception {
    if (fRepos == null) {
      String lCodeService = null;
      try {
        // A missing service and one that is not a WServiceRepos both fail inside the try and are
        // rethrown with both service codes added.
        lCodeService = fCodeServiceRepos.getString(pDialog, this, null);
        fRepos = ((WServiceRepos) hGetUnivers().hGetService(lCodeService)).getRepository();
      } catch (Exception e) {
        throw (Exception) LogMgr.addMessage(e, "Getting repository in '%1$s' service via '%2$s' service failed.", lCodeService, hGetCode());
      }
      // A null repository is not cached, so the next call retries.
      if (fRepos == null) {
        throw LogMgr.newException("Service code '%1$s' defined in service '%2$s' is missing.", lCodeService, hGetCode());
      }
    }
    return fRepos;
  }

  public final void xSetCodeServiceRepository(IServiceData pService) throws Exception {
    fCodeServiceRepos = pService;
  }
}
