package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectable;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.util.Iterator;
import java.util.List;

/**
 * Un workspace du référentiel : une arborescence de sources (espaces, items et ressources des items)
 * dont les items sont typés par les types d'items de ses espaces système. Les items sont désignés
 * par leur uri dans le workspace ("/espace/code.ext") ou par leur espace et leur code.
 * <p>
 * Most calls take an IHTransaction obtained from hTransactionOpen and ended by hTransactionCommit
 * or hTransactionRollback.
 */
public interface IHWorkspace {

	/**
	 * Historique automatique
	 */
	public static final int HISTO_AUTO = 0;

	/**
	 * Une sauvegarde => une version histo
	 */
	public static final int HISTO_ALWAYS = 1;

	/**
	 * Toujours en HEAD (pas d'historique)
	 */
	public static final int HISTO_NEVER = 2;


	/**
	 * Values for pRight in hCheckRight.
	 */
	public static final String RIGHT_READ = "Read";

	public static final String RIGHT_WRITE = "Write";


	public IHRepository hGetRepository();


	public String hGetCodeWorkspace();

	public String hGetTitleWorkspace() throws Exception;

	public String hGetDescriptionWorkspace() throws Exception;

	/**
	 * Dossier des générations du workspace.
	 */
	public ISrcNode hGetFolderGeneration();

	/**
	 * Racine des sources du workspace, sans les noeuds du workspace qui l'enveloppent.
	 */
	public ISrcNode hGetFolderSource();

	/**
	 * Dossier des données privées associées à une uri du workspace.
	 */
	public ISrcServer getPrivateDataFolder(String pUri) throws Exception;

	public boolean hGetUseHistory() throws Exception;

	public boolean hGetRevalOnSsChange() throws Exception;

	public boolean hCheckRight(IUser pUser, String pRight);

	/**
	 * Vrai si les sources du workspace ont des identifiants, par lesquels ses noeuds peuvent aussi
	 * être désignés (SrcFeatureIds).
	 */
	public boolean isIdAware() throws Exception;

	/**
	 * Noeud du workspace à une uri : "" pour le workspace lui-même, sinon une uri qui commence par '/'.
	 */
	public IWspSrc findNodeByUri(String pUri) throws Exception;

	/**
	 * Resynchronise l'item de cette uri avec ses sources.
	 */
	public void refreshUri(String pUri) throws Exception;

	public IHItem hGetItem(String pUri, IHTransaction pTrans) throws Exception;

	public IHItem hGetItem(String pSpace, String pCode, IHTransaction pTrans) throws Exception;

	/**
	 * These return the definition classes of this package rather than a full IHItem.
	 */
	public HItemDef hGetItemDef(String pUri, IHTransaction pTrans) throws Exception;

	public HItemDef hGetItemDef(String pSpace, String pCode, IHTransaction pTrans) throws Exception;

	/**
	 * Définition de l'item de cette uri, telle que la voit la dernière génération (aspect
	 * {@link eu.velvevo.wsp.item.IWspSrc#ITEMDEF_ASPECT_TYPE} de son noeud) ; null si le workspace
	 * n'a pas d'item à cette uri.
	 */
	public default eu.velvevo.wsp.item.IItemDef hGetItemDef(String pUri) throws Exception {
		if (hGetItemDef(pUri, null) == null) return null;
		return findNodeByUri(pUri).getAspect(eu.velvevo.wsp.item.IWspSrc.ITEMDEF_ASPECT_TYPE);
	}

	public HItemDefVers hGetItemDefVers(String pSpace, String pCode, IHTransaction pTrans) throws Exception;

	/**
	 * Réseau d'un item : l'item et les items qu'atteignent ses pointeurs selon les requêtes, jusqu'à la
	 * profondeur pDepth (0 : sans limite).
	 */
	public HItemDefVersNet hGetItemDefVersNet(
			String pSpace, String pCode, IHReqItNet[] pReqItemNetArr, int pDepth, IHTransaction pTrans)
					throws Exception;

	/**
	 * Réseau d'un noeud item du workspace pour une requête : l'item et ses pointeurs.
	 * @return null si le noeud n'est pas un item du workspace.
	 */
	public HItemDefVersNet hGetItemDefVersNet(ISrcNode pNode, IHReqItNetBase pReq) throws Exception;

	/**
	 * Nouvelle requête de réseau d'item, de l'interface demandée (null si elle n'est pas supportée).
	 */
	public <T extends IHReqItNet> T hCreateReqItemNet(Class<T> pInterface) throws Exception;

	public HItemDefVersRes hGetItemDefVersRes(String pUri, IHTransaction pTrans) throws Exception;

	public HItemDefVersRes hGetItemDefVersRes(String pSpace, String pCode, IHTransaction pTrans) throws Exception;

	/**
	 * Nouvel item, non enregistré, d'un type donné.
	 */
	// --- Espaces et requêtes d'items (services viewfiles de la génération précédente) ---
	/** Ajoute à pList les espaces enfants de pSpace (null ou "" : la racine), retourne leur nombre. */
	public int hListSpaces(List pList, String pSpace, IHTransaction pTrans) throws Exception;
	public boolean hIsSpaceDeclared(String pSpace, IHTransaction pTrans) throws Exception;
	public void hDeclareSpace(String pSpace, IHTransaction pTrans) throws Exception;
	public boolean hRemoveSpace(String pSpace, IHTransaction pTrans) throws Exception;
	public boolean hRemoveItem(String pSpace, String pCode, IHTransaction pTrans, int pClientId) throws Exception;
	/** Ajoute à pList les définitions des items retenus par pReqItem (créée par IHRepository.hCreateReqItem). */
	public int hListItemDefs(List pList, IHReqItem pReqItem, IHTransaction pTrans) throws Exception;
	public int hListItemDefVersRes(List pList, IHReqItem pReqItem, IHTransaction pTrans) throws Exception;

	/** Recherche d'items du workspace selon les expressions de pExpLib. */
	public IHSearchItem hCreateSearch(IHSearchExpLib pExpLib) throws Exception;

	public IHItem hCreateItem(IHItemType pItemType, String pSpace, String pCode) throws Exception;

	public IHItem createItem(IHItemType pItemType, String pUri) throws Exception;

	/**
	 * Le type d'item dont la feuille de stockage est à cette uri.
	 */
	public IHItemType hGetItemType(String pUriSs) throws Exception;

	public IHItemType hGetItemType(String pSpace, String pCode) throws Exception;

	public Iterator hGetItemTypes() throws Exception;

	/**
	 * Cache d'une facette (transformation) d'un item ou d'un de ses sous items.
	 */
	public IFacetCache getFacetCache(IHItemDef pItemDef, String pIdSubItem, HTransformParams pFacetParams) throws Exception;

	/**
	 * Accès au contenu (ressources) des items.
	 */
	public IHContentAccess hGetContentAccess() throws Exception;

	public com.velvevo.m.bdp.item.IHTransaction hTransactionOpen() throws Exception;

	public void hTransactionCommit(IHTransaction pTrans) throws Exception;

	public void hTransactionRollback(IHTransaction pTrans) throws Exception;

	/**
	 * Enregistre l'item dans le workspace.
	 * @param pClientId Le client à l'origine de l'enregistrement, repris dans les évènements.
	 */
	public void hSaveItem(IHItem pItem, IHTransaction pTrans, int pClientId) throws Exception;

	/**
	 * Subscribes a listener to item updates. 
	 *
	 * @param pUriItem : the uri of the item to spy on
	 * @param pListener : the subscribed listener
	 */
	public void hSubscribeItemUpdates(String pUriItem, IHItemUpdatesListener pListener);
	
	/**
	 * Unsubscribes a listener from item updates. 
	 *
	 * @param pUriItem : the uri of the item to spy on
	 * @param pListener : the unsubscribed listener
	 */
	public void hUnsubscribeItemUpdates(String pUriItem, IHItemUpdatesListener pListener);

	// Services de la dernière génération : changements des uris, permissions, définition.

	/**
	 * Abonne un écouteur aux changements de toutes les uris du workspace (un même écouteur n'est
	 * abonné qu'une fois).
	 * @param pAsync vrai si l'écouteur est prévenu hors du thread qui fait le changement (les
	 *          changements lui parviennent dans leur ordre), faux s'il l'est dans ce thread, avant
	 *          que le changement ne soit achevé.
	 */
	public void addItemUpdatesListener(IUriChangeListener pListener, boolean pAsync);

	public void removeItemUpdatesListener(IUriChangeListener pListener);

	/**
	 * Les rôles de l'utilisateur courant sur le noeud pNode (sur le workspace si null) accordent-ils
	 * la permission ?
	 */
	public boolean hasPermission(IPermission pPerm, ISrcAspectable pNode);

	/**
	 * Comme {@link #hasPermission(IPermission, ISrcAspectable)}, une permission non accordée levant
	 * une ScSecurityError.
	 */
	public void checkPermission(IPermission pPerm, ISrcAspectable pNode) throws ScSecurityError;

	/**
	 * Définition du workspace (code, titre, type...), null si le workspace n'en a pas.
	 */
	public IWspDefinition getWspDefinition();

	/**
	 * Charge (true) ou non tous les items en mémoire, avec leurs liens.
	 */
	public void hSetModeLoadAllItems(boolean pModeLoadedItemExhaustive) throws Exception;

	/**
	 * Etat du chargement de tous les items en mémoire.
	 */
	public int hGetStatusItemLoaded();

	/**
	 * Vrai si le workspace ne doit pas être évincé de la mémoire du référentiel.
	 */
	public boolean wIsLockedInMem();

	// --- Points d'extension (services de workspace) ---

	/**
	 * Points d'extension du workspace : ceux de l'univers, que les services du workspace complètent ou
	 * masquent (par exemple les fournisseurs de hints sous "hints:providers").
	 */
	public eu.velvevo.commons.extpoints.ExtPoints getExtPoints();

	// --- Permissions et gestionnaire du workspace (tâches et règles de la dernière génération) ---

	/**
	 * Gestionnaire des permissions qui s'appliquent dans le workspace : celui de l'univers.
	 */
	public eu.velvevo.commons.security.PermissionMgr getPermissionMgr();

	/**
	 * Service de wsp de ce code (lifeCycle, responsibilities...) attaché à ce workspace, null s'il
	 * n'y en a pas.
	 */
	public eu.velvevo.wsp.wspsvc.IWspService getService(String pSvcCode);

	/**
	 * Gestionnaire (chargement, statut, migration) de ce workspace dans son dépôt.
	 */
	public eu.velvevo.wsp.repos.IWspHandler getWspHandler();

	/** Type de wsp de ce workspace et ses options, tels que les packs installés les définissent ; null s'il n'y en a pas. */
	public eu.velvevo.wsp.repos.wsptype.IWspTypeInst getWspType();

	/**
	 * Workspace dont les services de workspace enregistrent des hooks, appelés par le workspace à
	 * certains moments de la vie de ses items.
	 */
	public interface IWorkspaceInternal extends IHWorkspace {

		/**
		 * Enregistre un hook d'un type donné.
		 */
		public <T> void registerHook(Class<T> pHookType, T pHook);

		/**
		 * Les hooks enregistrés pour ce type, dans leur ordre d'enregistrement.
		 */
		public <T> List<T> getHooks(Class<T> pHookType);

		/**
		 * Passe le workspace dans le mode où tous ses items (et leurs attributs) sont en mémoire.
		 */
		public void enableModeAllItemsLoaded() throws Exception;
	}

}
