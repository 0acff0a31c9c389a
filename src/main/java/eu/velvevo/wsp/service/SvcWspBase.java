package eu.velvevo.wsp.service;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import eu.velvevo.core.service.SvcBase;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

/**
 * Base des services qui travaillent sur les wsp d'un dépôt. Le dépôt est porté par un autre service
 * de l'univers, un {@link IRepositoryHandler}, désigné par son code (par défaut
 * {@link #DEFAULT_CODE_SERVICE_REPOS}).
 */
public abstract class SvcWspBase extends SvcBase {

  /** Code par défaut du service du dépôt. */
  public static final String DEFAULT_CODE_SERVICE_REPOS = "repos";

  /**
   * Code of the universe service that holds the repository. It is read on every resolution attempt
   * until one succeeds.
   */
  protected String fCodeServiceRepos = DEFAULT_CODE_SERVICE_REPOS;

  /** Dépôt résolu au premier appel. */
  protected IRepository fRepos = null;

  public String getCodeServiceRepos() {
    return fCodeServiceRepos;
  }

  public void setCodeServiceRepos(String pCodeServiceRepos) {
    fCodeServiceRepos = pCodeServiceRepos;
    // Dropping the cached repository makes the next getRepository call resolve it through the new
    // code.
    fRepos = null;
  }

  /**
   * Le dépôt de ce service, résolu une fois par le service de l'univers désigné par son code. Un
   * échec n'est pas mémorisé : l'appel suivant retente la résolution.
   */
  public synchronized IRepository getRepository(IHDialog pDialog) throws Exception {
    // Only null triggers a lookup. Synchronized, so concurrent dialogs resolve and cache the
    // repository once.
    if (fRepos == null) {
      IWService vService = hGetUnivers().hGetService(fCodeServiceRepos);
      if (vService == null) {
        throw LogMgr.newException("Le service de dépôt '%s' utilisé par le service '%s' n'est pas déclaré.", fCodeServiceRepos, hGetCode());
      }
      if (!(vService instanceof IRepositoryHandler)) {
        throw LogMgr.newException("Le service '%s' utilisé par le service '%s' n'est pas un service de dépôt (%s).", fCodeServiceRepos, hGetCode(),
            IRepositoryHandler.class.getName());
      }
      try {
        fRepos = ((IRepositoryHandler) vService).getRepository();
      } catch (Exception e) {
        // The handler's exception is rethrown with context added. fRepos stays null, so the next
        // call retries.
        throw (Exception) LogMgr.addMessage(e, "Getting repository in '%s' service via '%s' service failed.", fCodeServiceRepos, hGetCode());
      }
      // A handler that returns null is an error too, so null is never kept as a result.
      if (fRepos == null) {
        throw LogMgr.newException("Le service de dépôt '%s' utilisé par le service '%s' ne donne aucun dépôt.", fCodeServiceRepos, hGetCode());
      }
    }
    return fRepos;
  }

}
