package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.ILogMsg;
import com.velvevo.m.co.user.IUser;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.wsptype.IWspTypeFull;
import eu.velvevo.wsp.res.IResMgrHolder;

/**
 * Le gestionnaire d'un wsp.
 */
public interface IWspHandler extends IResMgrHolder {
  
  /**
   * Ce wsp est déclenché mais n'a pas commencé à charger d'informations
   */
  public static final int STATUS_NOTINIT   =0;
  /** Un chargement est en cours, le wsp n'est pas encore accessible en IHWorkspace */
  public static final int STATUS_LOADING   =1;
  /** Erreur lors du chargement */
  public static final int STATUS_FAILED    =-1;

  
  /**
   * Ici, le wsp est éventuellement accessible via {@link #getWspIfAvailable()}, mais une migration est en cours=> faire attendre le client ou l'informer d'une indispo temporaire
   */
  public static final int STATUS_MIGRATING =4;
  
  /**
   * A ce statut la {@link #getWsp()} retourne le Wsp instancié.
   */
  public static final int STATUS_OK        =3;
  
	/**
	 * Définit le statut du handler.
	 */
	public enum EWspHandlerStatus {notInit, loading, ok, migrating, failed; }
	
	/**
	 * Retourne le code du wsp
	 */
	public String getCode();
	
  /**
   * Retourne le code alias du wsp.
   */
  public String getAliasCode();
  
	/**
	 * Retourne la définition du wsp.
	 */
	public IWspDefinition getWspDefinition();
	
	/**
	 * Retourne le repository.
	 */
	public IRepository getRepository();
	
  /**
   * Retourne le statut du wspHandler
   */
  public EWspHandlerStatus getStatus();
  
	/**
	 * Détermine s'il s'agit d'un wsp principal
	 */
	public boolean isMaster();
	
  /**
   * Retourne l'objet Wsp correspondant à ce handler.
   */
  public IHWorkspace getWsp();
   
  /**
   * retourne le wsp ou null s'il n'est pas disponible.
   */
  public IHWorkspace getWspIfAvailable();
  
  /**
   * Retourne le wsp en attente de migration.
   */
  public IHWorkspace getWspWaitMigr();

	/**
	 * Crée un objet de mise à jour du type de wsp 
	 * @param pWspTypeDef
	 */
	public IWspTypeUpdater newWspTypeUpdater(IWspTypeFull pWspTypeDef);
	
	/**
	 * Indique si une conversion de wspType est requise.
	 */
	public boolean isMigrationNeeded();
	
	/**
	 * Recharge le wsp avec une nouvelle définition.
	 * @param pWspDef
	 */
	public void reload(IWspDefinition pWspDef);
	
	/**
	 * Supprime les caches du wsp
	 */
	public void removeCache();
  
  /**
   * Root source node of the workspace content. It can throw, so callers must handle the checked
   * Exception.
   */
  public ISrcNode getContentRoot() throws Exception;
  
  /**
   * Source node of the generation folder. Like getContentRoot(), it throws a checked Exception.
   */
  public ISrcNode getFolderGeneration() throws Exception;
	
  /**
   * The full type currently applied to this handler. It is not the one pending in an
   * IWspTypeUpdater until switchToNewWspType or migrateAndSwitchToNewWspType has run.
   */
  public IWspTypeFull getWspType();
  
  /**
   * The Throwable kept from loading the workspace. Read it together with getStatus() to report why
   * loading failed.
   */
  public Throwable getExceptionOnLoad();
  
	/**
	 * Ensemble de l'api qui permet de changer d'un type de wsp vers un autre.
	 *
	 */
	public interface IWspTypeUpdater {
		/**
		 * Le handler auquel est attaché ce type.
		 * @return wspHandler
		 */
		public IWspHandler getWspHandler();
		
		/**
		 * Le nouveau type de wsp dont le handler est mis à jour.
		 * @return newWspType
		 */
		public IWspTypeFull getNewWspType();
	
		/**
		 * Calcule s'il y a besoin d'une migration du wsp.
		 * @return isMigrationNeeeded
		 */
		public boolean isMigrationNeeeded();
	
		/**
		 * Retourne une contextualisation textuelle de choses à réunir pour pouvoir migrer
		 */
		public ILogMsg getPreconditionsForMigration();
		
		/**
		 * Bascule le handler vers le nouveau type de wsp sans migration.
		 */
		public void switchToNewWspType();
		
		/**
		 * Tentative de migration de wsp puis bascule vers le nouveau type.
		 * @param pOwner
		 * @param pIsUserwaitRediriged l'utilisateur est-il en attente sur une page avec redirection ou pas encore ?
		 */
		public void migrateAndSwitchToNewWspType(IUser pOwner, boolean pIsUserwaitRediriged);
	}

}
