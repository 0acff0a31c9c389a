package com.velvevo.m.bdp.service.viewspace;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

/**
 * Service that provides view space dialogs over a repository named by service code.
 */
public class WServiceViewSpace extends WService {

  protected IServiceData fCodeServiceRepos = IServiceData.NULL;
  /**
   * Transient, so the repository is resolved again after deserialization.
   */
  protected transient IHRepository fRepos = null;

  private static final long serialVersionUID = -918628364422195778L;

  public WServiceViewSpace() {
    super();
  }

  /**
   * Retourne le dialog qui fait le lien entre la session et le service.
   * 
   * @return Instance du dialog fourni par ce service.
   */
  public final IWSDialog hNewDialog() {
    return new HSDialogViewSpace(this);
  }

  /**
   * Retourne le repository de ce fournisseur de service.<br/>
   * Il est résolu au premier appel à partir du code de service et du dialog, puis conservé.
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
      // A null repository is reported as a service missing from this universe.
      if(fRepos == null) throw HLogMgr.hNewException("Le service de code '" + c + "' défini dans " + this + " n'existe pas dans cet univers.");
    }
    return fRepos;
  }

  /**
   * Dans l'univers, appellé par le HServiceLoader pour définir le code du service repository de ce fournisseur de service.
   */
  public final void xSetCodeServiceRepository(IServiceData pCodeServiceRepos) throws Exception {
    fCodeServiceRepos = pCodeServiceRepos;
  }

}
