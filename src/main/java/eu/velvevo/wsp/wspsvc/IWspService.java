package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.service.IService;

/**
 * Service d'un wsp : un {@link IService} attaché à un wsp, dont il suit la vie (initAndLinkSvcs et
 * startSvc au chargement du wsp, stopSvc à son déchargement).
 */
public interface IWspService extends IService {

  /** Le wsp du service, null pour un service maître qui n'est encore attaché à aucun wsp. */
  public IHWorkspace getWorkspace();

  /**
   * Côté déclaration : un service de wsp est déclaré une fois (service maître), puis copié pour
   * chaque wsp qui l'utilise.
   */
  public interface IWspServiceInternal extends IWspService {

    /**
     * Le service est déclaré dans le wsp maître pWspMaster (à l'ancre pAnchor de sa déclaration).
     */
    public void initServiceInMaster(String pAnchor, IHWorkspace.IWorkspaceInternal pWspMaster) throws Exception;

    /**
     * Ce service est déclaré une seconde fois, sous le même code que pSvcInMaster, déjà déclaré
     * dans le maître.
     * @return le service à garder dans le maître.
     */
    public IWspServiceInternal overrideServiceInMaster(IWspServiceInternal pSvcInMaster) throws Exception;

    /**
     * @return la copie de ce service maître pour le wsp pWsp.
     */
    public IWspServiceInternal cloneFromWspMaster(IHWorkspace.IWorkspaceInternal pWsp) throws Exception;
  }
}
