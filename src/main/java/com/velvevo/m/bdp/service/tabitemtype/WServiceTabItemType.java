/*
 * Holds the data naming the repository service and creates HSDialogTabItemType dialogs that use
 * it. hGetRepository reads the code through that data and finds the service in the univers. The
 * repository found is cached in a transient field, so it is resolved again after deserialization.
 */
package com.velvevo.m.bdp.service.tabitemtype;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

/**
 * Service de l'onglet d'un type d'item : son paramètre est le code du service du référentiel qui
 * porte les ateliers.
 */
public class WServiceTabItemType extends WService {

  /**
   * Set by the loader from the codeServiceRepository element; until then it is IServiceData.NULL.
   */
  protected IServiceData fCodeServiceRepos = IServiceData.NULL;
  /** Référentiel résolu au premier appel depuis le code du service. */
  protected transient IHRepository fRepos = null;

  private static final long serialVersionUID = 1L;

  public WServiceTabItemType() {
    super();
  }

  @Override
  public IWSDialog hNewDialog() {
    return new HSDialogTabItemType(this);
  }

  public final IHRepository hGetRepository(IHDialog pDlg) throws Exception {
    // Declared outside the try so the error message can name the code; it is null if reading the
    // code itself failed.
    String vCode = null;
    if (fRepos == null) {
      // The cache is set only on success, so later calls ignore the dialog passed in.
      try {
        vCode = fCodeServiceRepos.getString(pDlg, this, null);
        fRepos = ((WServiceRepos)hGetUnivers().hGetService(vCode)).hGetRepository();
      } catch (Exception e) {
        // Any exception from reading the code, looking up the service, the cast or hGetRepository
        // is rethrown with this added message.
        throw (Exception)HLogMgr.hAddMessage(e, "Le code de service '" + vCode + "' défini dans " + this + " n'est pas du type '" + WServiceRepos.class.getName() + "'.");
      }
      // Reached when the service returned a null repository; nothing is cached, so the next call
      // tries again.
      if (fRepos == null) throw HLogMgr.hNewException("Le service de code '" + vCode + "' défini dans " + this + " n'existe pas dans cet univers.");
    }
    return fRepos;
  }

  public final void xSetCodeServiceRepository(IServiceData pCodeServiceRepos) throws Exception {
    fCodeServiceRepos = pCodeServiceRepos;
  }

}
