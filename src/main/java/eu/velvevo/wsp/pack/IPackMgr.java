package eu.velvevo.wsp.pack;

import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.io.InputStream;
import java.util.List;
import java.util.function.Function;

/**
 * Gestionnaire des packs installés : packs système déclarés au démarrage et packs installés
 * depuis une archive. Il retrouve parmi les packs installés les ressources, les types et les
 * options de wsp.
 */
public interface IPackMgr {

  /** Charge les packs déjà installés dans le dossier racine. */
  public void initPackMgr() throws Exception;

  /**
   * Installe le pack contenu dans l'archive zip donnée, en synchrone ou en tâche de fond ; le pack
   * retourné est alors en installPending.
   */
  public IPack installPack(InputStream pInputStream, boolean pAsynchInstall) throws Exception;

  public IPack getPack(String pIdPack) throws Exception;

  public void uninstallPack(IPack pPack) throws Exception;

  /** Ajoute tous les packs à la liste donnée (une nouvelle si null) et la retourne. */
  public List<IPack> listAllPacks(List<IPack> pResult) throws Exception;

  /** Passe chaque pack à pCb jusqu'au premier résultat non null, qui est retourné (null sinon). */
  public <R> R inPacks(Function<IPack, R> pCb);

  /**
   * Ressource de cette clé la plus récente dans l'intervalle de versions, de la langue pLang de
   * préférence, null si aucune.
   */
  public IRes findRes(String pResKey, String pLang, ScVersion pResMaxVersion, ScVersion pResMinVersion);

  /** Ressource de cette clé la plus récente dans l'intervalle de versions, null si aucune. */
  public default IRes findRes(String pResKey, ScVersion pResMaxVersion, ScVersion pResMinVersion) {
    // A null language means no language preference.
    return findRes(pResKey, null, pResMaxVersion, pResMinVersion);
  }

  /**
   * Type de wsp de cette clé, de la langue préférée puis de la version la plus récente dans
   * l'intervalle ; pSearchInPackInError étend la recherche aux packs en erreur fatale.
   */
  public IWspTypeDef findWspTypeDef(String pWspTypeKey, String pPreferedWspTypeLang, ScVersion pWspTypeMaxVersion, ScVersion pWspTypeMinVersion, boolean pSearchInPackInError);

  /**
   * Packs in fatal error are left out of the search.
   */
  public default IWspTypeDef findWspTypeDef(String pWspTypeKey, String pPreferedWspTypeLang, ScVersion pWspTypeMaxVersion, ScVersion pWspTypeMinVersion) {
    return findWspTypeDef(pWspTypeKey, pPreferedWspTypeLang, pWspTypeMaxVersion, pWspTypeMinVersion, false);
  }

  /**
   * Options whose parent key, language and version range match the given type.
   * WspTypeDef.findOptions calls this on each call, so the result follows the packs installed at
   * that moment.
   */
  public List<IWspOptionDef> findWspOptionDefForParent(String pParentWspTypeKey, String pPreferedParentWspTypeLang, ScVersion pParentWspTypeVersion);

  /** Dernière version de chaque type de wsp, et de chaque option si pIncludeOptions. */
  public List<IWspTypeDef> findLatestWspTypeDef(boolean pIncludeOptions);

  /** Dernière version de chaque type de wsp (hors options). */
  public default List<IWspTypeDef> findLatestWspTypeDef() {
    // Options are left out.
    return findLatestWspTypeDef(false);
  }

  /**
   * Listeners receive addedPack and removedPack events for this manager's packs.
   */
  public void addPackListener(IPackListener pListener);

  public void removePackListener(IPackListener pListener);

  /** Gestionnaire des ressources des packs. */
  public void setResMgr(IResMgr pResMgr);

  public IResMgr getResMgr();

  /**
   * Unless overridden, the "updt" resource manager is the plain one.
   */
  public default void setUpdtResMgr(IResMgr pResMgr) {
    setResMgr(pResMgr);
  }

  /**
   * Unless overridden, returns the same manager as getResMgr.
   */
  public default IResMgr getUpdtResMgr() {
    return getResMgr();
  }

  /** Exécuteur des installations en tâche de fond. */
  public void setExecutor(IExecutor pExecutor);

  /** Arrête le gestionnaire : plus d'installation en tâche de fond. */
  public void closePackMgr();

}
