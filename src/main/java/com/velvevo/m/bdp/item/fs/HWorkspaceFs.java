package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItem;
import com.velvevo.m.bdp.item.IHSearchExpLib;
import com.velvevo.m.bdp.item.IHSearchItem;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IUriChange;
import com.velvevo.m.bdp.item.IUriChangeListener;
import com.velvevo.m.bdp.item.UriChange;
import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.base.HItem;
import com.velvevo.m.bdp.itemtype.HItemType;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.itemtype.fs.HItemTypeFs;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.user.IHActorMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HIntArrayList;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.util.collections.CouplesObjectObject;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implémentation du workspace dans le système de fichier
 *
 */
public class HWorkspaceFs implements IHWorkspace, IHWorkspace.IWorkspaceInternal, ISrcServer, ISearchAspect {

  /**
   * Values of fStatusItemLoaded: NO means nothing is kept loaded, WORKING means a full load is in
   * progress, and OK means all items are loaded and linked.
   */
  public static int STATUS_ALL_ITEM_LOADED_NO= 1;
  public static int STATUS_ALL_ITEM_LOADED_WORKING= 2;
  public static int STATUS_ALL_ITEM_LOADED_OK= 3;

  protected HRepositoryFsBase fRepos= null;

  protected File fTransfCache= null;
  protected ISrcNode fPrivateData= null;

  /**
   * Le code du workspace
   */
  protected String fCode= null;

  /**
   * Par défaut à vrai.
   */
  protected boolean fCheckUpdateItems= true;
  /**
   * Item caches keyed by item URI. Entries are added by the xGetItemCache and
   * xGetOrCreateItemCache methods.
   */
  protected Map<String, XItemCache> fItemsByUri= new HashMap<>(256);

  /**
   * Le noeud correspondant au workspace, d'où descend le home et les sources
   */
  protected IWspSrc fWspSrcNode= null;

  /**
   * Le noeud correspondant aux ressources source
   */
  protected ISrcNode fSubSrcNode= null;

  protected HashMap<String, IHItemType> fItemTypesByUri= null;

  /**
   * Listeners keyed by item URI. Every access synchronizes on this object.
   */
  protected CouplesObjectObject<String, IHItemUpdatesListener> fItemUpdtListeners= new CouplesObjectObject(256);

  /**
   * Etat du chargement mémoire de tous les items.
   */
  protected volatile int fStatusItemLoaded= STATUS_ALL_ITEM_LOADED_NO;

  protected IHActorMgr fActorMgr= null;

  protected ISrcNode fFolderGeneration= null;

  protected WspHistory fWspHistory= new WspHistory();;

  protected boolean fFireDiscoveredItems= false;

  protected List<ISearchExecutor> fSearchExecutors= new ArrayList<>(3);

  /**
   * La définition du workspace donnée par le fournisseur des workspaces.
   */
  protected IWspDefinition fWspDefinition= null;

  /**
   * Item caches keyed by the source id of their item, for the items that have one.
   */
  protected Map<String, XItemCache> fItemsById= new HashMap<>(256);

  /**
   * Gestionnaire des items externes (uris "/~ext"), créé au premier item externe.
   */
  protected ExternalItemsMgr fExternalItemsMgr= null;

  /**
   * Nombre de lots de mises à jour ouverts (startUpdates) : tant qu'un lot est ouvert, les sources
   * des items sont en cours de réécriture et leurs caches ne sont pas relus.
   */
  protected int fUpdatesLots= 0;

  /**
   * Ecouteurs des changements des uris du workspace, avec leur mode (vrai : asynchrone). Accès
   * synchronisés sur la map.
   */
  protected Map<IUriChangeListener, Boolean> fUriChangeListeners= new LinkedHashMap<>();

  /**
   * Thread qui prévient les écouteurs asynchrones, dans l'ordre des changements ; créé au premier
   * changement qui leur est transmis.
   */
  protected ExecutorService fUriChangeExecutor= null;

  public HWorkspaceFs(HRepositoryFsBase pRepository, String pCode) {
    fRepos= pRepository;
    fCode= pCode;
  }

  public HWorkspaceFs(HRepositoryFsBase pRepository, IWspDefinition pDefinition) {
    this(pRepository, pDefinition.getWspCode());
    fWspDefinition= pDefinition;
  }

  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  @Override
  public synchronized IHItem hGetItem(String pSpace, String pCode, IHTransaction pTransaction) throws Exception {
    XItemCache vItemCache= xGetItemCache(pSpace, pCode);
    if (vItemCache != null) {
      return vItemCache.hCreateItemFromCache();
    }
    return null;
  }

  @Override
  public synchronized IHItem hGetItem(String pUri, IHTransaction pTransaction) throws Exception {
    XItemCache vCache= xGetItemCache(pUri);
    if (vCache != null) {
      return vCache.hCreateItemFromCache();
    }
    return null;
  }

  @Override
  public synchronized HItemDef hGetItemDef(String pUri, IHTransaction pTransaction) throws Exception {
    XItemCache vItemCache= xGetItemCache(pUri);
    if (vItemCache != null) {
      return vItemCache.hCreateItemDefFromCache();
    }
    return null;
  }

  @Override
  public synchronized HItemDef hGetItemDef(String pSpace, String pCode, IHTransaction pTransaction) throws Exception {
    XItemCache vItemCache= xGetItemCache(pSpace, pCode);
    if (vItemCache != null) {
      return vItemCache.hCreateItemDefFromCache();
    }
    return null;
  }

  @Override
  public synchronized HItemDefVers hGetItemDefVers(String pSpace, String pCode, IHTransaction pTransaction) throws Exception {
    XItemCache vItemCache= xGetItemCache(pSpace, pCode);
    if (vItemCache != null) {
      return vItemCache.hCreateItemDefVersFromCache();
    }
    return null;
  }

  @Override
  public synchronized HItemDefVersNet hGetItemDefVersNet(String pSpace, String pCode, IHReqItNet[] pRequests, int pDepth, IHTransaction pTransaction)
      throws Exception {
    HItemDefVersNet vResult= null;
    XItemCache vItemCache= xGetItemCache(pSpace, pCode);
    if (vItemCache != null) {
      HItemDefVersNet.WNetContext vNetContext= new HItemDefVersNet.WNetContext(this);
      vResult= vItemCache.hCreateItemDefVersNetFromCache(vNetContext);
      HItemDefVersNet vItNetCurrent= vResult;
      XItemCache vItemCacheCurrent= vItemCache;
      int vDepthCurrent= 0;
      ArrayList<String> vIdToTreat= new ArrayList(32);
      HIntArrayList vDepths= new HIntArrayList(32);
      // Walks the link graph depth-first from the requested item. vIdToTreat and vDepths act as
      // parallel stacks and must always be pushed and popped together, or an item would be
      // expanded at the wrong depth.
      do { // boucler sur tous les items liés d'un item, ensuite sur chacun des items liés de ceux liés etc.
        vDepthCurrent++;
        // A pDepth of 0 means no limit. Otherwise an item's pointers are expanded only while the
        // depth is below pDepth. With pDepth 2, the root's pointers are expanded, and the items
        // they reach are created but not expanded further.
        if (pDepth == 0 || vDepthCurrent < pDepth) { // A cette prondeur en
                                                     // aura pas besoin de la
                                                     // description du contenu : stop
          for (int i= 0; i < pRequests.length; i++) {
            ((HReqItNetBase) pRequests[i]).xAddPointers(vItNetCurrent, vItemCacheCurrent);
          }
        }
        // Each destination is queued only if it is neither already in the net context nor already
        // waiting. Without this check, a recursive pointer would loop forever.
        for (HItemDefVersNet.HPointer vPointer= vItNetCurrent.fFirstPointer; vPointer != null; vPointer= vPointer.fNextPointer) {
          // verifier si la destination de ce pointer est déjà traité (sinon -> boucle infini pour pointer récursif. ex : une relation ss
          List vList= vNetContext.hGetListItemDefVersNet();
          int vSize= vList.size();
          int i;
          for (i= 0; i < vSize; i++) {
            HItemDefVersNet vItNetAlreadyTreated= (HItemDefVersNet) vList.get(i);
            if (vItNetAlreadyTreated.fUri.equals(vPointer.fUriDest)) {
              i= -1;
              break;
            }
          }
          if (i >= 0) { // si pas détecté dans l'item déjà traité, chercher parmis ceux à traiter.
            i= 0;
            vSize= vIdToTreat.size();
            for (; i < vSize; i++) {
              String vUri= vIdToTreat.get(i);
              if (vUri.equals(vPointer.fUriDest)) {
                i= -1;
                break;
              }
            }
            if (i >= 0) { // l'item n'a pas encore été chargé en mémoire ou
              // demandé pour traitement : l'ajouter à la liste des items à
              // traiter
              vIdToTreat.add(vPointer.fUriDest);
              vDepths.addInt(vDepthCurrent);
            }
          }
        }
        // charger le suivant si existe
        vItemCacheCurrent= null;
        // Pops until it finds an item that still resolves. A destination whose cache lookup
        // returns null is dropped, and the next one on the stack is tried. The outer loop ends
        // when the stack is empty.
        while (vIdToTreat.size() > 0 && vItemCacheCurrent == null) {
          vDepthCurrent= vDepths.removeInt(vDepths.size() - 1);
          // Popping from the end gives LIFO order, so the most recently found link is explored
          // first.
          vItemCacheCurrent= xGetItemCache(vIdToTreat.remove(vIdToTreat.size() - 1));// peut être null si l'item est supprimé,
          if (vItemCacheCurrent != null) {
            vItNetCurrent= vItemCacheCurrent.hCreateItemDefVersNetFromCache(vNetContext);
          }
        }
      } while (vItemCacheCurrent != null);
    }
    return vResult;
  }

  @Override
  public synchronized HItemDefVersRes hGetItemDefVersRes(String pUri, IHTransaction pTransaction) throws Exception {
    XItemCache vItemCache= xGetItemCache(pUri);
    if (vItemCache != null) {
      return vItemCache.hCreateItemDefVersResFromCache();
    }
    return null;
  }

  @Override
  public synchronized HItemDefVersRes hGetItemDefVersRes(String pSpace, String pCode, IHTransaction pTransaction) throws Exception {
    XItemCache vItemCache= xGetItemCache(pSpace, pCode);
    if (vItemCache != null) {
      return vItemCache.hCreateItemDefVersResFromCache();
    }
    return null;
  }

  /** La recherche de la génération précédente n'est pas gérée par le système de fichiers. */
  @Override
  public IHSearchItem hCreateSearch(IHSearchExpLib pExpLib) throws Exception {
    throw LogMgr.newException("Cette implémentation ne gère pas la recherche.");
  }

  /**
   * Les espaces sont les dossiers du workspace dont le nom n'a pas de point ("a/b" : le dossier
   * "/a/b") ; les items, ses fichiers.
   */
  @Override
  public synchronized int hListSpaces(List pList, String pSpace, IHTransaction pTrans) throws Exception {
    int vCount= 0;
    List<ISrcNode> vChildren= new ArrayList<>();
    findNodeByUri(xGetSpaceUri(pSpace)).listChildrenNodes(vChildren);
    for (ISrcNode vChild : vChildren) {
      if (vChild.getSrcName().indexOf('.') < 0 && ((IWspSrc) vChild).getContentStatus() == 2) {
        pList.add(pSpace == null || pSpace.length() == 0 ? vChild.getSrcName() : pSpace + '/' + vChild.getSrcName());
        vCount++;
      }
    }
    return vCount;
  }

  @Override
  public synchronized boolean hIsSpaceDeclared(String pSpace, IHTransaction pTrans) throws Exception {
    return findNodeByUri(xGetSpaceUri(pSpace)).getContentStatus() == 2;
  }

  @Override
  public synchronized void hDeclareSpace(String pSpace, IHTransaction pTrans) throws Exception {
    findNodeByUri(xGetSpaceUri(pSpace)).createAsFolder();
  }

  @Override
  public synchronized boolean hRemoveSpace(String pSpace, IHTransaction pTrans) throws Exception {
    return findNodeByUri(xGetSpaceUri(pSpace)).removeSrc();
  }

  @Override
  public synchronized boolean hRemoveItem(String pSpace, String pCode, IHTransaction pTrans, int pClientId) throws Exception {
    return findNodeByUri(HQCode.hGetUri(pSpace, pCode)).removeSrc();
  }

  @Override
  public synchronized int hListItemDefs(List pList, IHReqItem pReqItem, IHTransaction pTrans) throws Exception {
    int vCount= 0;
    IWReqItemFs vReq= (IWReqItemFs) pReqItem;
    for (XItemCache vItem= vReq.wInitRequest(this); vItem != null; vItem= vReq.wGetNext()) {
      pList.add(vItem.hCreateItemDefFromCache());
      vCount++;
    }
    return vCount;
  }

  @Override
  public synchronized int hListItemDefVersRes(List pList, IHReqItem pReqItem, IHTransaction pTrans) throws Exception {
    int vCount= 0;
    IWReqItemFs vReq= (IWReqItemFs) pReqItem;
    for (XItemCache vItem= vReq.wInitRequest(this); vItem != null; vItem= vReq.wGetNext()) {
      pList.add(vItem.hCreateItemDefVersResFromCache());
      vCount++;
    }
    return vCount;
  }

  @Override
  public IHItem hCreateItem(IHItemType pType, String pSpace, String pCode) throws Exception {
    HItem vItem= new HItem(this, pSpace, pCode);
    vItem.hSetItemType(pType);
    return vItem;
  }

  @Override
  public IHItem createItem(IHItemType pType, String pUri) throws Exception {
    HItem vItem= new HItem(this, pUri);
    vItem.hSetItemType(pType);
    return vItem;
  }

  @Override
  public IHContentAccess hGetContentAccess() throws Exception {
    return fRepos.hGetContentAccess();
  }

  @Override
  public <T extends IHReqItNet> T hCreateReqItemNet(Class<T> pInterface) throws Exception {
    return pInterface.cast(fRepos.hCreateReqItemNet(pInterface));
  }

  @Override
  public HItemDefVersNet hGetItemDefVersNet(ISrcNode pNode, IHReqItNetBase pReq) throws Exception {
    String vUri= pNode.getSrcUri();
    if (WspSrcUtil.getWspNodeType(vUri) != IWspSrc.WspNodeType.item) return null;
    // Depth 2: the pointers of the item are listed, the items they reach are not expanded.
    return hGetItemDefVersNet(HQCode.hGetSpaceFromUri(vUri), HQCode.hGetCodeFromUri(vUri), new IHReqItNet[] { pReq }, 2, null);
  }

  @Override
  public boolean isIdAware() throws Exception {
    return fSubSrcNode.getAspect(IFindNodeByIdAspect.TYPE) != null;
  }

  /**
   * Ouvre un lot de mises à jour des sources (voir fUpdatesLots).
   */
  public synchronized void startUpdates() {
    fUpdatesLots++;
  }

  /**
   * Ferme un lot de mises à jour : les items sont relus de leurs sources à leur prochain accès.
   */
  public synchronized void endUpdates() {
    if (fUpdatesLots > 0) fUpdatesLots--;
  }

  /**
   * Ferme un lot de mises à jour abandonné.
   */
  public synchronized void cancelUpdates() {
    if (fUpdatesLots > 0) fUpdatesLots--;
  }

  @Override
  public synchronized IFacetCache getFacetCache(IHItemDef pItemDef, String pIdSubItem, HTransformParams pFacetParams) throws Exception {
    // pItemDef's source node must be a WspSrcNodeItem, or the cast fails.
    XItemCache vItem= ((WspSrcNodeItem) pItemDef.getSrcNode()).xGetItemCacheData().getItemCache();
    if (vItem != null) {
      TransfCacheMgr vCacheMgr= vItem.xGetCacheMgr();
      // The cache key is the query string, prefixed by the sub-item id and a space when a sub-item
      // is given. This keeps a sub-item's facets apart from those of the whole item.
      String vKeyCache= pIdSubItem != null ? pIdSubItem + ' ' + pFacetParams.hGetQueryStringFromThis() : pFacetParams.hGetQueryStringFromThis();
      TransfCacheMgr.CacheDef vCacheDef= vCacheMgr.getCacheDef(vKeyCache);
      return new FacetCache(vCacheMgr, vItem, vCacheDef);
    }
    return null;
  }

  @Override
  public synchronized void hSetModeLoadAllItems(boolean pModeLoadedItemExhaustive) throws Exception {
    // Discovery events are turned off during the full load and restored in finally. Every cache is
    // linked only after all items are loaded, so that pointers between items can resolve. Any
    // Throwable is swallowed and the status falls back to NO.
    if (pModeLoadedItemExhaustive) {
      boolean vOld= fFireDiscoveredItems;
      try {
        fFireDiscoveredItems= false;
        fStatusItemLoaded= HWorkspaceFs.STATUS_ALL_ITEM_LOADED_WORKING;
        // charger tous les items
        xLoadAllItems("");
        // Un item lu avant que le type qui l'identifie soit connu (ordre du dossier) est relu.
        for (XItemCache vItemCache : new ArrayList<>(fItemsByUri.values())) {
          if (vItemCache.fStatusItem == 3 && vItemCache.fItemType == null) vItemCache.xLoadItemFromSource(false);
        }
        // boucler sur tous les cache items pour loader les pointeurs source->dest
        for (XItemCache vItemCache : fItemsByUri.values()) {
          vItemCache.hLinkIfNeeded();
        }
        fStatusItemLoaded= HWorkspaceFs.STATUS_ALL_ITEM_LOADED_OK;
      } catch (Throwable e) { // si ça plante, ne pas notifier et revenir au mode aucun item chargé en mémoire.
        fStatusItemLoaded= HWorkspaceFs.STATUS_ALL_ITEM_LOADED_NO;
      } finally {
        fFireDiscoveredItems= vOld;
      }
    } else {
      fStatusItemLoaded= HWorkspaceFs.STATUS_ALL_ITEM_LOADED_NO;
    }
  }

  @Override
  public synchronized void hSaveItem(IHItem pItem, IHTransaction pTransaction, int pClientId) throws Exception {
    // No refresh here, because the cache content is overwritten by hSaveInCache right after.
    XItemCache vItemCache= xGetOrCreateItemCache(pItem.getUri(), false);
    if (vItemCache == null) {
      throw new Exception("item uri '" + pItem.getUri() + "' is not allowed.");
    }
    vItemCache.hSaveInCache(pItem, true, pClientId);
    // Without a transaction the save is committed at once. Otherwise the commit is deferred to the
    // transaction, which must be an XTransactionFs.
    if (pTransaction == null) {
      vItemCache.hCommit(pItem);
    } else {
      ((XTransactionFs) pTransaction).addItemToCommit(vItemCache, pItem);
    }
  }

  @Override
  public ISrcServer getPrivateDataFolder(String pUri) throws Exception {
    // The private-data path is canonicalized before a node is built from it.
    return fPrivateData.findNodeByUri(pUri);
  }

  @Override
  public IHItemType hGetItemType(String pSpace, String pCode) throws Exception {
    // fItemTypesByUri is read here without a lock. If a ConcurrentModificationException interrupts the
    // scan, the whole scan restarts from the beginning until one pass completes.
    while (true) {
      try {
        for (Iterator vIt= fItemTypesByUri.values().iterator(); vIt.hasNext();) {
          IHItemType vElem= (IHItemType) vIt.next();
          if (vElem.hGetCode().equals(pCode) && vElem.hGetSpace().equals(pSpace)) {
            return vElem;
          }
        }
        return null;
      } catch (ConcurrentModificationException vEx) {}
    }
  }

  @Override
  public IHItemType hGetItemType(String pUriSs) throws Exception {
    return fItemTypesByUri.get(pUriSs);
  }

  @Override
  public Iterator hGetItemTypes() throws Exception {
    return fItemTypesByUri.values().iterator();
  }

  @Override
  public com.velvevo.m.bdp.item.IHTransaction hTransactionOpen() throws Exception {
    return new XTransactionFs(this);
  }

  @Override
  public void hTransactionCommit(IHTransaction pTransaction) throws Exception {
    ((XTransactionFs) pTransaction).hCommit();
  }

  @Override
  public void hTransactionRollback(IHTransaction pTransaction) throws Exception {
    ((XTransactionFs) pTransaction).hRollback();
  }

  @Override
  public void hSubscribeItemUpdates(String pIdItem, IHItemUpdatesListener pListener) {
    synchronized (fItemUpdtListeners) {
      fItemUpdtListeners.addCoupleIfNotExist(pIdItem, pListener);
    }
  }

  @Override
  public void hUnsubscribeItemUpdates(String pUriItem, IHItemUpdatesListener pListener) {
    synchronized (fItemUpdtListeners) {
      fItemUpdtListeners.removeByKeyAndValue(pUriItem, pListener);
    }
  }

  @Override
  public void addItemUpdatesListener(IUriChangeListener pListener, boolean pAsync) {
    synchronized (fUriChangeListeners) {
      fUriChangeListeners.putIfAbsent(pListener, Boolean.valueOf(pAsync));
    }
  }

  @Override
  public void removeItemUpdatesListener(IUriChangeListener pListener) {
    synchronized (fUriChangeListeners) {
      fUriChangeListeners.remove(pListener);
    }
  }

  /**
   * Un super administrateur a toutes les permissions. Sinon les rôles de l'utilisateur du thread sur
   * le noeud (ceux que le noeud donne, ou à défaut ceux de l'utilisateur dans l'univers) doivent
   * l'accorder : un refus l'emporte, et en sécurité renforcée l'absence de décision vaut refus.
   */
  @Override
  public boolean hasPermission(IPermission pPerm, ISrcAspectable pNode) {
    IUser vUser= ThreadUser.getUser();
    if (vUser != null && vUser.isSuperAdmin()) return true;
    try {
      ISrcAspectable vNode= pNode != null ? pNode : fWspSrcNode;
      RolesSet vRoles;
      if (vNode != null && vNode.getAspect(SrcFeatureRoles.USERROLES_ASPECT) != null) {
        vRoles= SrcFeatureRoles.getRoles(vNode);
      } else {
        vRoles= new RolesSet();
        IUserRolable vRolable= vUser != null ? (IUserRolable) vUser.getAdapted(IUserRolable.class) : null;
        if (vRolable != null) {
          if (vRolable.getGrantedRoles() != null) vRoles.addAll(vRolable.getGrantedRoles());
          if (vRolable.getRefusedRoles() != null) vRoles.removeAll(vRolable.getRefusedRoles());
        }
      }
      Boolean vGranted= getPermissionMgr().hasPermission(pPerm, vRoles);
      return vGranted == Boolean.TRUE || (vGranted == null && !ScSecurity.isEnhancedSecurity());
    } catch (Exception e) {
      LogMgr.publishException(e, "Echec au contrôle de la permission '%s' dans le workspace '%s'.", pPerm.getName(), fCode);
      return false;
    }
  }

  @Override
  public void checkPermission(IPermission pPerm, ISrcAspectable pNode) throws ScSecurityError {
    if (!hasPermission(pPerm, pNode)) {
      IUser vUser= ThreadUser.getUser();
      throw new ScSecurityError("Permission '" + pPerm.getName() + "' refusée à '" + (vUser != null ? vUser.getAccount() : null) + "' dans le workspace '" + fCode + "'.");
    }
  }

  @Override
  public int hGetStatusItemLoaded() {
    return fStatusItemLoaded;
  }

  /**
   * Si ce wsp est chargé en mem pour traiter toutes les dépendances, ne pas évincer la wsp du cache du repository
   */
  @Override
  public boolean wIsLockedInMem() {
    // WORKING counts as locked too, so the workspace is kept in memory while a full load is still
    // running.
    return fStatusItemLoaded != STATUS_ALL_ITEM_LOADED_NO;
  }

  @Override
  public boolean hCheckRight(IUser pUser, String pRight) {
    // Without an actor manager, every right is granted. A system admin passes every check. An
    // exception while checking denies the right.
    if (fActorMgr == null) return true;
    try {
      if (pUser.isSuperAdmin()) return true; // admin system exclusif des droits de propriétés
      return fActorMgr.hIsUserRole(pUser.getAccount(), pRight);
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
    return false;
  }

  @Override
  public IHRepository hGetRepository() {
    return fRepos;
  }

  // --- Points d'extension et hooks des services de wsp ---

  /** Points d'extension du workspace, créés au premier appel sur ceux de l'univers. */
  protected eu.velvevo.commons.extpoints.SubExtPoints fExtPoints = null;

  /** Hooks enregistrés par les services du workspace, par type de hook. */
  protected final Map<Class<?>, List<Object>> fHooks = new HashMap<Class<?>, List<Object>>();

  @Override
  public synchronized eu.velvevo.commons.extpoints.ExtPoints getExtPoints() {
    if (fExtPoints == null) fExtPoints = new eu.velvevo.commons.extpoints.SubExtPoints(fRepos.getUniverse().getExtPoints());
    return fExtPoints;
  }

  @Override
  public <T> void registerHook(Class<T> pHookType, T pHook) {
    synchronized (fHooks) {
      List<Object> vHooks = fHooks.get(pHookType);
      if (vHooks == null) {
        vHooks = new ArrayList<Object>();
        fHooks.put(pHookType, vHooks);
      }
      vHooks.add(pHook);
    }
  }

  /**
   * Copie de la liste : un hook peut en enregistrer un autre pendant le parcours.
   */
  @Override
  public <T> List<T> getHooks(Class<T> pHookType) {
    List<T> vResult = new ArrayList<T>();
    synchronized (fHooks) {
      List<Object> vHooks = fHooks.get(pHookType);
      if (vHooks != null) for (Object vHook : vHooks) vResult.add(pHookType.cast(vHook));
    }
    return vResult;
  }

  // --- Permissions et gestionnaire du workspace ---

  /** Celui de l'univers du dépôt ; hors d'un univers de la dernière génération, le gestionnaire global. */
  @Override
  public PermissionMgr getPermissionMgr() {
    IWUnivers vUniverse= fRepos != null ? fRepos.getUniverse() : null;
    return vUniverse instanceof IUniverse ? ((IUniverse) vUniverse).getPermissionMgr() : PermissionMgr.GLOBAL;
  }

  /** La copie du service que l'univers du dépôt tient pour ce workspace (sous "code@wsp"). */
  @Override
  public eu.velvevo.wsp.wspsvc.IWspService getService(String pSvcCode) {
    IWUnivers vUniverse= fRepos != null ? fRepos.getUniverse() : null;
    Object vSvc = vUniverse instanceof IUniverse ? ((IUniverse) vUniverse).getService(pSvcCode + eu.velvevo.wsp.wspsvc.WspSvcBase.SEP_WSP + fCode) : null;
    return vSvc instanceof eu.velvevo.wsp.wspsvc.IWspService ? (eu.velvevo.wsp.wspsvc.IWspService) vSvc : null;
  }

  @Override
  public void enableModeAllItemsLoaded() throws Exception {
    hSetModeLoadAllItems(true);
  }

  /** Le handler que le dépôt tient pour le code de ce workspace. */
  @Override
  public eu.velvevo.wsp.repos.IWspHandler getWspHandler() {
    return fRepos != null ? fRepos.getWspHandler(fCode, false) : null;
  }

  /**
   * Type de wsp du handler, et ses options, retrouvés parmi les packs du dépôt ; une option que
   * les packs n'ont plus est omise.
   */
  @Override
  public eu.velvevo.wsp.repos.wsptype.IWspTypeInst getWspType() {
    eu.velvevo.wsp.repos.IWspHandler vHandler = getWspHandler();
    eu.velvevo.wsp.repos.wsptype.WspType vType = vHandler != null ? (eu.velvevo.wsp.repos.wsptype.WspType) vHandler.getWspType() : null;
    if (vType == null) return null;
    eu.velvevo.wsp.pack.IPackMgr vPackMgr = fRepos.getPackMgr();
    eu.velvevo.wsp.pack.IWspTypeDef vDef = vPackMgr.findWspTypeDef(vType.getKey(), vType.getLang(), vType.getWspVersion(), vType.getWspVersion(), true);
    if (vDef == null) return null;
    List<eu.velvevo.wsp.pack.IWspTypeDef> vOptions = new ArrayList<>();
    if (vType.getOptions() != null) {
      for (eu.velvevo.wsp.repos.wsptype.WspOption vOpt : vType.getOptions()) {
        eu.velvevo.wsp.pack.IWspTypeDef vOptDef = vPackMgr.findWspTypeDef(vOpt.getKey(), vOpt.getLang(), vOpt.getWspVersion(), vOpt.getWspVersion(), true);
        if (vOptDef != null) vOptions.add(vOptDef);
      }
    }
    return new eu.velvevo.wsp.repos.wsptype.WspTypeInst(vDef, vOptions);
  }

  @Override
  public String hGetCodeWorkspace() {
    return fCode;
  }

  @Override
  public String hGetTitleWorkspace() throws Exception {
    // Titre donné à la définition de l'atelier par son fournisseur, à défaut son code.
    String vTitle = fWspDefinition != null ? fWspDefinition.getWspTitle() : null;
    return vTitle != null ? vTitle : fCode;
  }

  @Override
  public String hGetDescriptionWorkspace() throws Exception {
    return null;
  }

  @Override
  public boolean hGetUseHistory() throws Exception {
    return false;
  }

  @Override
  public boolean hGetRevalOnSsChange() throws Exception {
    return false;
  }

  @Override
  public ISrcNode hGetFolderGeneration() {
    return fFolderGeneration;
  }

  @Override
  public ISrcNode hGetFolderSource() {
    return fSubSrcNode;
  }

  @Override
  synchronized public void refreshUri(String pUri) throws Exception {
    // Discovery events are fired during this refresh only. The previous setting is restored even
    // on failure.
    boolean vOld= fFireDiscoveredItems;
    try {
      fFireDiscoveredItems= true;
      XItemCache vItemCache= xGetItemCache(pUri);
      if (vItemCache != null) {
        vItemCache.refresh(true);
      }
    } finally {
      fFireDiscoveredItems= vOld;
    }
  }

  @Override
  public IWspSrc findNodeByUri(String pUri) throws Exception {
    // A null or empty URI resolves to the workspace node itself. Any other URI must start with
    // '/'.
    if (pUri == null || pUri.length() == 0) return fWspSrcNode;
    if (pUri.charAt(0) == '/') {
      return (IWspSrc) fWspSrcNode.findNodeByUri(pUri);
    } else throw new Exception("Uri not well formed : " + pUri);
  }

  @Override
  public void listExecutors(List<ISearchExecutor> pListToAppend) throws Exception {
    pListToAppend.addAll(fSearchExecutors);
  }

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    return findNodeByUri(pUri);
  }

  @Override
  public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
    if (pDefinition == ISrcServer.TYPE) return this;
    if (pDefinition == ISearchAspect.TYPE) return this;
    return null;
  }

  @Override
  public String toString() {
    return "<workspace code=\"" + fCode + "\"/>";
  }

  // ////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////
  // Méthodes non public
  // ////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////

  /**
   * Détruire les ItemType
   */
  /** Uri du dossier d'un espace : "" pour la racine (null ou ""), "/" + pSpace sinon. */
  protected String xGetSpaceUri(String pSpace) {
    return pSpace == null || pSpace.length() == 0 ? "" : "/" + pSpace;
  }

  protected void wUnload() {
    synchronized (fUriChangeListeners) {
      if (fUriChangeExecutor != null) fUriChangeExecutor.shutdown();
    }
    // les ItemType
    if (fItemTypesByUri != null) {
      for (IHItemType vItemType : fItemTypesByUri.values()) {
        vItemType.wRemove();
      }
    }
  }

  /**
   * Only a URI accepted by hValidUriItem (result 0) reaches the node lookup. A new entry is cached
   * only when the node's content status is not -1; otherwise null is returned and nothing is
   * stored. An entry already in the map is refreshed on every lookup.
   */
  protected XItemCache xGetItemCache(String pUri) throws Exception {
    XItemCache vResult= fItemsByUri.get(pUri);
    if (vResult == null) { // Controle à faire que si pas déjà en cache
      if (HQCode.hValidUriItem(pUri, true) != 0) return null;
      ISrcNode vSrcNode= fSubSrcNode.findNodeByUri(pUri);
      if (vSrcNode.getContentStatus() != -1) {
        vResult= new XItemCache(this, vSrcNode);
        fItemsByUri.put(pUri, vResult);
        vResult.refresh(true);
      }
    } else
      if (fUpdatesLots == 0) vResult.refresh(true);
    return vResult;
  }

  /**
   * ssi le récuperer en interne
   */
  protected XItemCache xGetItemCache(ISrcNode pSubSrcNode) throws Exception {
    // Always creates an entry for the node, with no URI or status check, and always refreshes it.
    XItemCache vResult= fItemsByUri.get(pSubSrcNode.getSrcUri());
    if (vResult == null) { // Controle à faire que si pas déjà en cache
      vResult= new XItemCache(this, pSubSrcNode);
      fItemsByUri.put(pSubSrcNode.getSrcUri(), vResult);
    }
    vResult.refresh(true);
    return vResult;
  }

  protected XItemCache xGetItemCache(String pSpace, String pCode) throws Exception {
    return xGetItemCache(HQCode.hGetUri(pSpace, pCode));
  }

  /**
   * Retourne le XItemCache associé à pUri, le cree à la volée si besoin. Si pRefresh = true, rafraîchit ses données.
   */
  protected XItemCache xGetOrCreateItemCache(String pUri, boolean pRefresh) throws Exception {
    // Unlike xGetItemCache(String), this skips the content-status check. An entry is created and
    // stored even when the node's getContentStatus() is -1. An invalid URI still returns null.
    XItemCache vResult= fItemsByUri.get(pUri);
    if (vResult == null) { // Controle à faire que si pas déjà en cache
      if (HQCode.hValidUriItem(pUri, true) != 0) return null;
      ISrcNode vSrcNode= fSubSrcNode.findNodeByUri(pUri);
      vResult= new XItemCache(this, vSrcNode);
      fItemsByUri.put(pUri, vResult);
    }
    if (pRefresh) vResult.refresh(true);
    return vResult;
  }

  protected XItemCache xGetOrCreateItemCache(String pSpace, String pCode, boolean pRefresh) throws Exception {
    return xGetOrCreateItemCache(HQCode.hGetUri(pSpace, pCode), pRefresh);
  }

  /**
   * Le cache de l'item de cette uri s'il est en mémoire, sans le créer ni le rafraîchir.
   */
  protected XItemCache xGetItemCacheIfInMem(String pUri) {
    return fItemsByUri.get(pUri);
  }

  /**
   * Le cache de l'item de cet identifiant source s'il est en mémoire, sans le créer ni le rafraîchir.
   */
  protected XItemCache xGetItemCacheByIdIfInMem(String pId) {
    return fItemsById.get(pId);
  }

  /**
   * Le cache de l'item de cet identifiant source : en mémoire, ou trouvé dans les sources du
   * workspace. Null si aucune source n'a cet identifiant.
   */
  protected XItemCache xGetItemCacheById(String pId, boolean pRefresh) throws Exception {
    XItemCache vResult= fItemsById.get(pId);
    if (vResult == null) {
      ISrcNode vSubNode= SrcFeatureIds.findNodeById(fSubSrcNode, pId);
      if (vSubNode == null || vSubNode.getContentStatus() < 0) return null;
      return xGetOrCreateItemCache(vSubNode.getSrcUri(), pRefresh);
    }
    if (pRefresh) vResult.refresh(true);
    return vResult;
  }

  /**
   * Le cache de l'item de ce noeud source, créé si besoin et rafraîchi.
   */
  protected XItemCache xGetOrCreateItemCache(ISrcNode pSubSrcNode) throws Exception {
    return xGetItemCache(pSubSrcNode);
  }

  protected ExternalItemsMgr xGetOrCreateExternalItemsMgr() {
    if (fExternalItemsMgr == null) fExternalItemsMgr= new ExternalItemsMgr(this);
    return fExternalItemsMgr;
  }

  protected void xRemoveItemFromCache(XItemCache pItemCache) {
    fItemsByUri.remove(pItemCache.fUri);
  }

  /**
   * Maj les datas transiante xxx d'un itemType (selon qu'on a un cache ou pas).
   */
  protected void xUpdateItemType(XItemCache pItemCache, IHItemType pNewItemType) throws Exception {
    try {
      IHItemType vPreviousItemType= hGetItemType(pItemCache.getUri());
      // A stored item counts as an item type only if its type derives from "/~system/root.ss.xml".
      // The branches below handle three cases: the item stops being a type, it becomes one, or its
      // type is replaced.
      boolean vWillBeItemType= pNewItemType != null ? pNewItemType.hIsDerivedFrom("/~system/root.ss.xml") : false;
      if (vPreviousItemType != null || vWillBeItemType) {
        if (vPreviousItemType != null && !vWillBeItemType) {
          xRemoveItemTypeFromMem(vPreviousItemType);
        } else if (vPreviousItemType == null && vWillBeItemType) {
          HItemType vItemType= new HItemTypeFs(this, pItemCache.hCreateItemFromCache(), xGetContentOverlay(pItemCache.getUri()));
          fItemTypesByUri.put(vItemType.getUri(), vItemType);
        } else {
          // On replacement, every other type derived from the previous one is reset. The new
          // instance is excluded from that reset.
          HItemType vNew= new HItemTypeFs(this, pItemCache.hCreateItemFromCache(), xGetContentOverlay(pItemCache.getUri()));
          fItemTypesByUri.put(vNew.getUri(), vNew);

          // effacer les dataCalculésspXXX des ss référents du concept édité : seul ceux du doc sont réinitialisable en
          // live
          for (IHItemType vItemType : fItemTypesByUri.values()) {
            if (vItemType.hIsDerivedFrom(vPreviousItemType.getUri()) && vItemType != vNew) {
              vItemType.wReset();
            }
          }
        }
      }
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la mise à jours de cette feuille de stockage.");
    }
  }

  /**
   * Les surcharges de la compilation de la feuille de stockage de cette uri, null s'il n'y en a pas.
   */
  protected String[] xGetContentOverlay(String pCompilUri) {
    return null;
  }

  /**
   * Dependent types are reset before the old type leaves the map and is removed.
   */
  protected void xRemoveItemTypeFromMem(IHItemType pOldItemType) throws Exception {
    // supprimer les data calculés des ss qui "se referent" tout thésaurus
    for (IHItemType vElem : fItemTypesByUri.values()) {
      if (pOldItemType != vElem && vElem.hIsDerivedFrom(pOldItemType.getUri())) {
        vElem.wReset();
      }
    }
    // supprimer celui qui a été supprimer de la liste en mem
    fItemTypesByUri.remove(pOldItemType.getUri());
    pOldItemType.wRemove();
  }

  protected File xGetTransfCacheOfSpace(String pSpace) {
    return new File(fTransfCache, pSpace);
  }

  /**
   * History code 2 marks a removal. Each listener is unsubscribed before it is called, since the
   * item no longer exists. The lock is held only around map access, so callbacks run outside it.
   */
  protected void xFireEventItemRemoved(XItemCache pItemCache, IHTransaction pTrans, int pClientId) {
    Object[] vListeners2= null;
    fWspHistory.pushEntry(pItemCache.getUri(), (byte) 2, pClientId);
    xFireUriChange(pItemCache, UriEventType.TYPE_EVENT_RM, pClientId);
    String vUri= pItemCache.fUri;
    synchronized (fItemUpdtListeners) {
      vListeners2= fItemUpdtListeners.getValuesByKey(vUri);
    }
    if (vListeners2 != null) {
      HItemUpdatesEvent vEvent= new HItemUpdatesEvent(this, vUri, pTrans, pClientId);
      for (int i= 0; i < vListeners2.length; i++) {
        synchronized (fItemUpdtListeners) {
          fItemUpdtListeners.removeByKeyAndValue(vUri, (IHItemUpdatesListener) vListeners2[i]);
        }
        ((IHItemUpdatesListener) vListeners2[i]).hItemUpdated(vEvent);
      }
    }
  }

  /**
   * History code 1 marks an update. After dispatch the event's transaction reference is cleared,
   * so a listener that keeps the event does not keep the transaction.
   */
  protected void xFireEventItemUpdated(IHItem pItem, IHTransaction pTrans, int pClientId) {
    Object[] vListeners2= null;
    fWspHistory.pushEntry(pItem.getUri(), (byte) 1, pClientId);
    xFireUriChange(fItemsByUri.get(pItem.getUri()), UriEventType.TYPE_EVENT_UPDT, pClientId);
    synchronized (fItemUpdtListeners) {
      vListeners2= fItemUpdtListeners.getValuesByKey(pItem.getUri());
    }
    if (vListeners2 != null) {
      HItemUpdatesEvent vEvent= new HItemUpdatesEvent(this, pItem, pTrans, pClientId);
      for (int i= 0; i < vListeners2.length; i++) {
        ((IHItemUpdatesListener) vListeners2[i]).hItemUpdated(vEvent);
      }
      vEvent.fTrans= null;
    }
  }

  /**
   * History code 3 marks a status change. Client id -1 is used because no client is involved.
   */
  protected void xFireEventItemStatus(XItemCache pItemCache) {
    fWspHistory.pushEntry(pItemCache.getUri(), (byte) 3, -1);
    xFireUriChange(pItemCache, UriEventType.TYPE_EVENT_ST, -1);
  }

  /**
   * Prévient les écouteurs des uris du changement de l'item : les synchrones dans ce thread, les
   * asynchrones par fUriChangeExecutor. L'échec d'un écouteur est publié sans interrompre le
   * changement. Un item supprimé, ou dont la source ne peut être lue, n'est désigné que par son uri
   * (et son identifiant) ; le client -1 est celui d'aucun client.
   */
  protected void xFireUriChange(XItemCache pItemCache, UriEventType pType, int pClientId) {
    if (pItemCache == null) return;
    List<Map.Entry<IUriChangeListener, Boolean>> vListeners;
    synchronized (fUriChangeListeners) {
      if (fUriChangeListeners.isEmpty()) return;
      vListeners= new ArrayList<>(fUriChangeListeners.entrySet());
    }
    String vClientId= fRepos != null ? fRepos.getForcedClientId() : null;
    if (vClientId == null && pClientId != -1) vClientId= String.valueOf(pClientId);
    IUriChange vEvent;
    try {
      IWspSrc vSrc= pType != UriEventType.TYPE_EVENT_RM ? pItemCache.getSource() : null;
      vEvent= vSrc != null ? new UriChange.UriChangeSrcNode(this, vSrc, pItemCache.getId(), pType, vClientId)
          : new UriChange(this, pItemCache.getUri(), pItemCache.getId(), pType, vClientId);
    } catch (Exception e) {
      vEvent= new UriChange(this, pItemCache.getUri(), pItemCache.getId(), pType, vClientId);
    }
    for (Map.Entry<IUriChangeListener, Boolean> vEntry : vListeners) {
      IUriChangeListener vListener= vEntry.getKey();
      IUriChange vFinalEvent= vEvent;
      Runnable vCall= () -> {
        try {
          vListener.onUriChanged(vFinalEvent);
        } catch (Exception e) {
          LogMgr.publishException(e, "Echec de l'écouteur %s au changement %s.", vListener, vFinalEvent);
        }
      };
      if (vEntry.getValue()) {
        synchronized (fUriChangeListeners) {
          if (fUriChangeExecutor == null) {
            fUriChangeExecutor= Executors.newSingleThreadExecutor(pRunnable -> {
              Thread vThread= new Thread(pRunnable, "uriChanges-" + fCode);
              vThread.setDaemon(true);
              return vThread;
            });
          }
          fUriChangeExecutor.execute(vCall);
        }
      } else {
        vCall.run();
      }
    }
  }

  /**
   * @param pUriFolder
   *          Uri relative à findNodeByUri(pUriFolder)
   */
  protected void xLoadAllItems(String pUriFolder) throws Exception {
    // A node whose exact class is WspSrcNodeItem is not descended into. Folders flagged with
    // SKIP_SCANNING_FOLDER_ASPECTTYPE are skipped whole. Every other node is descended.
    SrcIteratorNode vSrcIt= new SrcIteratorNode(findNodeByUri(pUriFolder));
    ISrcNode vNode= vSrcIt.nextNode();
    while (vNode != null) {
      if (((Object) vSrcIt.getCurrentNode()).getClass() == WspSrcNodeItem.class) {
        // Creating the node of an item does not read it: its cache is loaded here.
        ((WspSrcNodeItem) vNode).xGetItemCacheData().getItemCache().getItemType();
        vNode= vSrcIt.nextSiblingOrUncle();
      } else if (vNode.getAspect(SrcFeatureSearch.SKIP_SCANNING_FOLDER_ASPECTTYPE) == Boolean.TRUE) {
        vNode= vSrcIt.nextSiblingOrUncle();
      } else {
        vNode= vSrcIt.nextNode();
      }
    }
  }

  /**
   * Supprime les données privées associées à cette uri.
   */
  protected void xDeleteAllPrivateData(String pUri) throws Exception {
    if (fPrivateData == null) return;
    ISrcNode vNode = fPrivateData.findNodeByUri(pUri);
    if (vNode.getContentStatus() > 0) vNode.removeSrc();
  }

}
