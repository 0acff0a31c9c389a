package eu.velvevo.wsp.pack;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.io.InputStream;
import java.util.List;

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

  /** Ressource de cette clé la plus récente dans l'intervalle de versions, null si aucune. */
  public IRes findRes(String pResKey, ScVersion pResMaxVersion, ScVersion pResMinVersion);

  public IWspTypeDef findWspTypeDef(String pWspTypeKey, String pPreferedWspTypeLang, ScVersion pWspTypeMaxVersion, ScVersion pWspTypeMinVersion);

  public List<IWspOptionDef> findWspOptionDefForParent(String pParentWspTypeKey, String pPreferedParentWspTypeLang, ScVersion pParentWspTypeVersion);

  /** Dernière version de chaque type de wsp (hors options). */
  public List<IWspTypeDef> findLatestWspTypeDef();

  public void addPackListener(IPackListener pListener);

  public void removePackListener(IPackListener pListener);

  public void setUpdtResMgr(IResMgr pResMgr);

  public IResMgr getUpdtResMgr();

}
