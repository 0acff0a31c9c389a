/*
 * Holds service-code settings and lazily resolves from them a repository and this service's
 * absolute URL, caching each in a field after its first lookup. The repository comes from another
 * service in the same universe, found by code and cast to WServiceRepos. Each new dialog is an
 * HSDialogViewFiles bound to this service. Changing the repository code does not clear a
 * repository already cached.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeVolatile;
import com.velvevo.m.co.donnee.IHDonnee;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

public class WServiceViewFiles extends WService {

  private static final long serialVersionUID = -918628364422195778L;

  protected IHDonnee fUrlService = IHDonnee.NULL;

  protected IServiceData fCodeServiceRepos = IServiceData.NULL;

  protected IServiceData fCodeModule = IServiceData.NULL;

  protected IServiceData fCodeServiceSaveStream = IServiceData.NULL;

  /**
   * Transient, so after deserialization it is null again and is re-resolved on the next
   * hGetRepository call.
   */
  protected transient IHRepository fRepos = null;

  public final IHRepository hGetRepository(IHDialog pDialogue) throws Exception {
    if (this.fRepos == null) {
      String vCodeServiceRepos = null;
      try {
        vCodeServiceRepos = this.fCodeServiceRepos.hGetValue(pDialogue, this, null);
        // A service of another type fails the cast, and a null service fails on the call; both are
        // caught below.
        this.fRepos = ((WServiceRepos)this.hGetUnivers().hGetService(vCodeServiceRepos)).hGetRepository();
      } catch (Exception e) {
        throw (Exception)HLogMgr.hAddMessage(e, "Le code de service '" + vCodeServiceRepos + "' défini dans " + this + " n'est pas du type '" + WServiceRepos.class.getName() + "'.");
      }
      // Reached only when the service was found but returned a null repository.
      if (this.fRepos==null) {
        throw HLogMgr.hNewException("Le service de code '" + vCodeServiceRepos + "' défini dans " + this + " n'existe pas dans cet univers.");
      }
    }
    return this.fRepos;
  }

  public final IHDonnee hGetUrlService() throws Exception{
    // Identity test against the NULL sentinel: any value set through xSetUrlService skips
    // building, while setting NULL again restores it.
    if (this.fUrlService==IHDonnee.NULL) {
      String vVal = this.hGetUnivers().hGetContextExecHttpServlet().hBuildUrlAbsService(this);
      this.fUrlService = new HDonneeVolatile(vVal);
    }
    return this.fUrlService;
  }

  public final IServiceData hGetCodeServiceRepos() {
    return this.fCodeServiceRepos;
  }

  public final IServiceData hGetCodeServiceSaveStream() {
    return this.fCodeServiceSaveStream;
  }

  public final IServiceData hGetCodeModule() {
    return this.fCodeModule;
  }

  @Override
  public final IWSDialog hNewDialog() {
    return new HSDialogViewFiles(this);
  }

  // xSet
  public final void xSetUrlService(IHDonnee pVal) {
    this.fUrlService = pVal;
  }

  // xSet
  public final void xSetCodeServiceRepository(IServiceData pVal) throws Exception {
    this.fCodeServiceRepos = pVal;
  }

  // xSet
  public final void xSetCodeServiceSaveStream(IServiceData pCodeService) throws Exception {
    this.fCodeServiceSaveStream = pCodeService;
  }

  // xSet
  public final void xSetCodeModule(IServiceData pVal) throws Exception {
    this.fCodeModule = pVal;
  }

}
