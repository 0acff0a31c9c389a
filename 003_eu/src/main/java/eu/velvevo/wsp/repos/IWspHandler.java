package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.user.IUser;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.res.IResMgrHolder;

/**
 * Le gestionnaire d'un wsp : il le charge à partir de sa définition, suit son statut et le
 * décharge.
 */
public interface IWspHandler extends IResMgrHolder {

  /** Ce wsp n'a pas commencé à charger. */
  public static final int STATUS_NOTINIT = 0;

  /** Un chargement est en cours, le wsp n'est pas encore accessible. */
  public static final int STATUS_LOADING = 1;

  /** Des ressources du wsp sont en cours de téléchargement. */
  public static final int STATUS_DOWNLOADING_RES = 2;

  /** Le wsp est chargé : {@link #getWsp()} le retourne. */
  public static final int STATUS_OK = 3;

  /** Une migration est en cours. */
  public static final int STATUS_MIGRATING = 4;

  /** Le chargement a échoué, ou le wsp a été supprimé. */
  public static final int STATUS_FAILED = -1;

  public String getCode();

  public IWspDefinition getWspDefinition();

  public IRepository getRepository();

  /** Un des STATUS_*. */
  public int getStatus();

  /** Le wsp, chargé si nécessaire ; null si son chargement a échoué. */
  public IHWorkspace getWsp();

  /** Le wsp, chargé si nécessaire, une migration en cours étant attendue ; null si son chargement a échoué. */
  public IHWorkspace getWspWaitMigr();

  /** Le wsp s'il est chargé, null sinon (sans déclencher de chargement). */
  public IHWorkspace getWspIfAvailable();

  /** Le type de wsp appliqué, null tant qu'il n'est pas chargé. */
  public WspType getWspType();

  /** L'exception du dernier chargement en échec, null sinon. */
  public Throwable getExceptionOnLoad();

  /** Vrai si le type de wsp demande une migration du contenu. */
  public boolean isMigrationNeeded();

  /** Prépare la mise à jour du wsp vers un nouveau type. */
  public IWspTypeUpdater newWspTypeUpdater(WspType pWspType);

  /** Recharge le wsp avec une nouvelle définition. */
  public void reload(IWspDefinition pWspDef);

  /** Supprime les caches du wsp. */
  public void removeCache();

  /** Le wsp a été supprimé : il est déchargé définitivement et ses données propres effacées. */
  public void delete();

  public ISrcNode getContentRoot() throws Exception;

  public ISrcNode getFolderGeneration() throws Exception;

  /**
   * Passage d'un wsp vers un nouveau type.
   */
  public interface IWspTypeUpdater {

    public IWspHandler getWspHandler();

    public WspType getNewWspType();

    /** Vrai si le nouveau type demande une migration du wsp. */
    public boolean isMigrationNeeeded();

    /** Ce qu'il faut réunir avant de pouvoir migrer, null si rien. */
    public ILogMsg getPreconditionsForMigration();

    /** Bascule le wsp vers le nouveau type sans migration. */
    public void switchToNewWspType() throws Exception;

    /** Migre le wsp puis le bascule vers le nouveau type. */
    public void migrateAndSwitchToNewWspType(IUser pOwner, boolean pIsUserWaitRedirected) throws Exception;
  }

}
