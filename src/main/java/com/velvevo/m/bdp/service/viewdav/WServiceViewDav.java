package com.velvevo.m.bdp.service.viewdav;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

/**
 * Vue WebDAV des sources des ateliers d'un référentiel : /<atelier>/<uri dans l'atelier>, les espaces, items et
 * ressources y sont décrits en JSON par le sender SenderViewDav.
 */
public class WServiceViewDav extends WService {

  private static final long serialVersionUID = 1L;

  /**
   * Stays NULL until the loader reads a codeServiceRepository element.
   */
  protected IServiceData fCodeServiceRepos = IServiceData.NULL;

  public IWSDialog hNewDialog() {
    return new DialogViewDav(this);
  }

  /** Référentiel du service de code codeServiceRepository. */
  public IHRepository hGetRepository(IHDialog pDialog) throws Exception {
    // The code is evaluated in the calling dialog on every call, so the repository is looked up
    // per request.
    String vCodeServiceRepos = fCodeServiceRepos.getString(pDialog, this, null);
    Object vService = hGetUnivers().hGetService(vCodeServiceRepos);
    // Also thrown when no service has that code, since instanceof is false for null.
    if (!(vService instanceof WServiceRepos)) throw HLogMgr.hNewException("Le code de service '" + vCodeServiceRepos + "' défini dans " + this + " n'est pas du type '" + WServiceRepos.class.getName() + "'.");
    return ((WServiceRepos) vService).hGetRepository();
  }

  final void xSetCodeServiceRepository(IServiceData pVal) {
    fCodeServiceRepos = pVal;
  }
}
