package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.res.IResMgr;

/**
 * Point d'entrée d'un dépôt : il donne ses wsp (et leurs handlers) par leur code, le fournisseur de
 * leurs définitions et les gestionnaires partagés de ressources et de packs.
 */
public interface IRepository {

  /**
   * Le wsp de ce code, chargé si nécessaire ; null s'il n'existe pas ou n'a pu être chargé.
   * @param pEnableWaitMigration attendre la fin d'une migration en cours plutôt que de retourner null.
   */
  public IHWorkspace getWsp(String pWspCode, boolean pEnableWaitMigration);

  /** Le handler du wsp de ce code, null si le fournisseur ne définit pas ce wsp. */
  public IWspHandler getWspHandler(String pWspCode, boolean pEnableWaitMigration);

  public IWspProvider getWspProvider();

  public IWUnivers getUniverse();

  public IResMgr getResMgr();

  public IPackMgr getPackMgr();

  /**
   * Les listeners sont ajoutés et retirés séparément : retirer avec l'instance ajoutée.
   */
  public void addWspHandlerListener(IWspHandlerListener pListener);

  public void removeWspHandlerListener(IWspHandlerListener pListener);

  /** Décharge tous les wsp et libère le dépôt. */
  public void unloadRepository();

  /**
   * En mode serveur, les chemins locaux des wsp ne sont pas communiqués aux clients.
   */
  public boolean isServerMode();

  /**
   * Impose au dépôt, pour les modifications que fait le thread courant, le client auquel elles sont
   * attribuées (null : plus de client imposé).
   */
  public void forceClientId(String pClientId);

}
