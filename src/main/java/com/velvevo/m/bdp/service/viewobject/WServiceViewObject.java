/*
 * Holds the configuration of the view-object service: service data for the codes of the
 * repository, view-space, EnregDav and TabHisto services and of the module and preview module,
 * each set by an x-setter and read by an h-getter. It creates HSDialogViewObject dialogs bound to
 * itself. hGetRepository resolves the repository from the repository service code once and caches
 * it in a transient field, so after deserialization it is resolved again on the next call.
 */
package com.velvevo.m.bdp.service.viewobject;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

public class WServiceViewObject extends WService {

  /**
   * Each code starts as IServiceData.NULL and keeps that value until its setter is called.
   */
  protected IServiceData fCodeServiceRepos = IServiceData.NULL;
  protected IServiceData fCodeServiceViewSpace = IServiceData.NULL;
  protected IServiceData fCodeServiceEnregDav = IServiceData.NULL;
  protected IServiceData fCodeModule = IServiceData.NULL;
  protected IServiceData fCodeModulePreview = IServiceData.NULL;
  protected IServiceData fCodeServiceTabHisto = IServiceData.NULL;
  /**
   * Transient, so it is not serialized; hGetRepository fills it lazily.
   */
  protected transient IHRepository fRepos = null;

  private static final long serialVersionUID = -918628364422195778L;

  public WServiceViewObject() {
	super();
  }


  @Override
  public IWSDialog hNewDialog() {
    return new HSDialogViewObject(this);
  }


  public final IServiceData hGetCodeModule() {
    return fCodeModule;
  }


  public final IServiceData hGetCodeModulePreview() {
    return fCodeModulePreview;
  }

  /**
   * Reads the code in the context of the given dialog, looks that service up in the universe and
   * casts it to WServiceRepos. Any exception in these steps, a failed cast included, is rethrown
   * with a message naming the code. Once a repository is cached, later calls return it without
   * using the dialog.
   */
  public final IHRepository hGetRepository(IHDialog pDlg) throws Exception {
    String c = null;
    if (fRepos == null) {
      try {
        c = fCodeServiceRepos.getString(pDlg, this, null);
        WServiceRepos wRepos = (WServiceRepos)hGetUnivers().hGetService(c);
        fRepos = wRepos.hGetRepository();
      } catch (Exception e) {
        throw (Exception)HLogMgr.hAddMessage(e, "Le code de service '" + c + "' défini dans " + this + " n'est pas du type '" + WServiceRepos.class.getName()
            + "'.");
      }
      // A repository service that returns no repository leaves the cache empty and raises this
      // separate error, so the next call tries again.
      if(fRepos == null) throw HLogMgr.hNewException("Le service de code '" + c + "' défini dans " + this + " n'existe pas dans cet univers.");
    }
    return fRepos;
  }

  public final IServiceData hGetCodeServiceViewSpace() {
    return fCodeServiceViewSpace;
  }

  public final IServiceData hGetCodeServiceTabHisto() {
    return fCodeServiceTabHisto;
  }

  public final IServiceData hGetCodeServiceEnregDav() {
    return fCodeServiceEnregDav;
  }
  
  public final void xSetCodeServiceRepository(IServiceData pCodeServiceRepos) throws Exception {
    fCodeServiceRepos = pCodeServiceRepos;
  }

  public final void xSetCodeServiceViewSpace(IServiceData pCodeServiceViewSpace) throws Exception {
    fCodeServiceViewSpace = pCodeServiceViewSpace;
  }

  public final void xSetCodeServiceEnregDav(IServiceData pCodeServiceEnregDav) throws Exception {
    fCodeServiceEnregDav = pCodeServiceEnregDav;
  }

  public final void xSetCodeServiceTabHisto(IServiceData pCodeServiceTabHisto) throws Exception {
    fCodeServiceTabHisto = pCodeServiceTabHisto;
  }

  public final void xSetCodeModule(IServiceData pCodeModule) throws Exception {
    fCodeModule = pCodeModule;
  }

  public final void xSetCodeModulePreview(IServiceData pCodeModulePreview) throws Exception {
    fCodeModulePreview = pCodeModulePreview;
  }

}
