package com.velvevo.m.bdp.service.tabvideo;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

public class WServiceTabVideo extends WService {

  /**
   * These stay IServiceData.NULL until the loader reads the matching tag.
   */
  protected IServiceData fCodeServiceRepos = IServiceData.NULL;
  protected IServiceData fCodeServiceViewDav = IServiceData.NULL;
  /**
   * This is transient, so after deserialization it is null again and gets resolved anew on the
   * next call.
   */
  protected transient IHRepository fRepos = null;
  private static final long serialVersionUID = -918628364422195778L;

  @Override
  public final IWSDialog hNewDialog() {
    return new HSDialogTabVideo(this);
  }

  /**
   * @return Le repository lié à ce service
   * @throws Exception Exception levée si le code de service du repository
   *     est inconnu ou si ce n'est pas du type WServiceRepos.
  /*&***************************************************************************************************************************/
  public final IHRepository hGetRepository(IHDialog pDialog) throws Exception {
    // Resolved once on first use, then cached for this service instance.
    if (fRepos == null) {
      String vCode = null;
      try {
        vCode = fCodeServiceRepos.hGetValue(pDialog, this, null);
        fRepos = ((WServiceRepos)hGetUnivers().hGetService(vCode)).hGetRepository();
      } catch (Exception e) {
        // Any failure while reading the code or resolving the service, including a failed cast, is
        // rethrown with the code added to the message.
        throw (Exception) HLogMgr.hAddMessage(e, "Le code de service '"+vCode+"' défini dans "+this+" n'est pas du type '"+WServiceRepos.class.getName()+"'.");
      }
      // This is reached when the service resolved but returned no repository.
      if (fRepos == null) throw HLogMgr.hNewException("Le service de code '"+vCode+"' défini dans "+this+" n'existe pas dans cet univers.");
    }
    return fRepos;
  }
 
  // Méthodes internes
  
  public final void xSetCodeServiceRepository(IServiceData pCodeServiceRepos) throws Exception {
    fCodeServiceRepos = pCodeServiceRepos;
  }
  
  public final void xSetCodeServiceViewDav(IServiceData pCodeService) throws Exception {
    fCodeServiceViewDav = pCodeService;
  }
}
