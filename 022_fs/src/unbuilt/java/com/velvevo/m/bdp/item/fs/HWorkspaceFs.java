/*
 * Implements a workspace whose items live in a tree of spaces rooted at fSpaces, each item held as
 * an XItemCache built from a source and turned into item, definition, version, network or resource
 * views on request. Lookups, listings, saves and removals run under the workspace monitor and go
 * through those cache entries. Removals write to the source first. wInit must be called before
 * use: it registers the root item type, maps system spaces onto overlay sources and loads their
 * items recursively. Item types are kept in fItemTypes and rebuilt through xUpdateItemType when an
 * item becomes, stays or stops being derived from system/root.ss.xml. Item events are pushed to
 * fWspHistory and dispatched to listeners keyed by item id, guarded by the listener map's own
 * monitor.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItem;
import com.velvevo.m.bdp.item.IHSearchExpLib;
import com.velvevo.m.bdp.item.IHSearchItem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.base.HItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.itemtype.fs.HItemTypeFs;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.user.IHActorMgr;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.co.sourcerel.ServerMultiSources;
import com.velvevo.s.co.sourcerel.WSourceRelFrontEnd;
import com.velvevo.s.co.sourcerel.WSourceRelFrontEndWithRights;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HIntArrayList;
import com.velvevo.s.fw.utils.HIntMap;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class HWorkspaceFs implements IHWorkspace {

  /**
   * Owning repository; its fItems array is indexed by item id and serves every lookup by id in
   * this class.
   */
  protected HRepositoryFsBase              fRepos            = null;
  protected IHSource                       fSourceRoot       = null;
  /**
   * Base directory for per-space transformation caches; xGetTransfCacheOfSpace appends a space
   * path to it.
   */
  protected File                           fTransfCache      = null;
  protected String                         fCode             = null;
  protected boolean                        fCheckUpdateItems = true;

  /**
   * Maps "/system" and "/" plus each system space name to a source; filled by wInit and read
   * through the front-end sources built there.
   */
  protected ServerMultiSources             fSystemSpaces     = new ServerMultiSources();
  
  /** Les différents espaces permettent de regrouper les items de cet atelier en divers espaces
   * fonctionnels.
   */
  protected XSpace                         fSpaces            = new XSpace(null, null);
  /** Les types d'item de cet atelier. 
   */
  protected ArrayList                      fItemTypes         = new ArrayList();
  /** Les listeners à appeler après une mise à jours d'un item pour cet atelier 
   */
  protected HIntMap                        fItemUpdtListeners = new HIntMap(256);
  /** Indique si tous les items de l'atelier ont été chargés.
   */
  protected volatile int                   fStatusItemLoaded = STATUS_ALL_ITEM_LOADED_NO;
  /**
   * When null, hCheckRight grants every right without checking the user.
   */
  protected IHActorMgr                     fActorMgr         = null;
  /**
   * Set by wInit and returned as is by hGetFolderGeneration.
   */
  protected IHSource                       fFolderGeneration = null;
  /**
   * Receives an entry per event: code 1 for update, 2 for removal, 3 for status change.
   */
  protected WspHistory                     fWspHistory       = new WspHistory();
  /**
   * List of XSsOverlay entries searched by xGetContentOverlay; may be null, in which case no
   * overlay is ever found.
   */
  protected List                           fListSsOverlays = null;

  /**
   * Values taken by fStatusItemLoaded, driven by hSetModeLoadAllItems.
   */
  static public final int                  STATUS_ALL_ITEM_LOADED_NO      = 1, STATUS_ALL_ITEM_LOADED_WORKING = 2,
      STATUS_ALL_ITEM_LOADED_OK      = 3;

  /**
   * Thread bound to one workspace and named after its code; as a daemon thread it does not keep
   * the JVM running.
   */
  public static class XLoaderSystemItems extends Thread {

    private final HWorkspaceFs owner;

    public XLoaderSystemItems(HWorkspaceFs pOwner) {
      // With workspace code "w1" the thread name is "LoaderWspw1".
      super(new StringBuffer().append("LoaderWsp").append(pOwner.hGetCodeWorkspace()).toString());
      this.owner = pOwner;
      this.setDaemon(true);
    }

    @Override
    public void run() {
      try {
        synchronized (owner) {
        }
      } catch (Exception e) {
        // Failures are logged with the workspace code instead of being rethrown out of run.
        HLogMgr.hPublishException(
            e,
            new StringBuffer().append("Echec au chargement des items des espaces systèmes pour l'atelier '")
                .append(owner.hGetCodeWorkspace()).append("'.").toString());
      }
    }

  }

  /**
   * @param pRepos le référentiel dont fait partie cet atelier.
   * @param pCode
   */
  public HWorkspaceFs(HRepositoryFsBase pRepos, String pCode) {

    super();
    // Only the repository and code are set here; spaces, sources and item types stay empty until
    // wInit runs.
    fRepos = pRepos;
    fCode = pCode;
  }

  /**
   * Resolves the cache entry through xGetItemCache and builds a new item from it, or returns null
   * when the entry is missing or reported deleted.
   */
  public final synchronized IHItem hGetItem(String pSpaceItem, String pCode, IHTransaction pTransaction) throws Exception {
    XItemCache lItem = xGetItemCache(pSpaceItem, pCode);
    return lItem == null ? null : lItem.hCreateItemFromCache();
  }

  /**
   * Finds an item's cache entry, refreshing it from its source, and creates and refreshes an entry
   * when the source exists but nothing is cached yet.
   */
  public final XItemCache xGetItemCache(String pSpaceItem, String pCode) throws Exception {

    // A code with no dot names a space rather than an item, so "doc" returns null while "doc.xml"
    // goes on; xLoadSystemSpace splits names the same way.
    if (pCode.indexOf('.') < 0) {
      return null;
    }
    // Offset 0 resolves the whole path from the root, creating intermediate space nodes if needed.
    XSpace lSpaceWsp = fSpaces.hGetOrCreateSpace(pSpaceItem, 0);
    if (lSpaceWsp != null) {
      XItemCache lItemCacheChecked = lSpaceWsp.hGetItem(pCode);
      if (lItemCacheChecked != null) {
        // The refresh runs before the status test so that the status reflects the current source;
        // a status of -22 afterwards makes the item count as absent.
        lItemCacheChecked.hRefresh();
        if (lItemCacheChecked.fStatusItem == -22) {
          return null;
        }
        return lItemCacheChecked;
      } else {
        // Nothing cached yet: a source that is null or has status -1 means no item, and no cache
        // entry is created.
        IHSource lSource = lSpaceWsp.hCreateSource(this, pSpaceItem, pCode);
        if (lSource != null && lSource.hGetStatus() != -1) {
          lItemCacheChecked = new XItemCache(this, lSource, pCode, lSpaceWsp.xGetSpaceIntern(pSpaceItem), lSpaceWsp);
          lItemCacheChecked.hRefresh();
          return lItemCacheChecked;
        }
      }
    }
    return null;
  }

  /**
   * Unlike xGetItemCache there is no dot check, refresh or status test; an entry is created even
   * when the source does not exist yet, which is what saving and wInit need before writing
   * content.
   */
  public final XItemCache xGetOrCreatItemCache(String pSpaceItem, String pCode) throws Exception {
    XItemCache lItemCacheChecked = null;
    XSpace lSpaceWsp = fSpaces.hGetOrCreateSpace(pSpaceItem, 0);
    if (lSpaceWsp != null) {
      lItemCacheChecked = lSpaceWsp.hGetItem(pCode);
      if (lItemCacheChecked == null) {
        IHSource lSource = lSpaceWsp.hCreateSource(this, pSpaceItem, pCode);
        lItemCacheChecked = new XItemCache(this, lSource, pCode, lSpaceWsp.xGetSpaceIntern(pSpaceItem), lSpaceWsp);
      }

    }
    return lItemCacheChecked;
  }

  /**
   * Reads the repository array directly with no refresh; an id outside the array raises
   * ArrayIndexOutOfBoundsException.
   */
  public final synchronized IHItem hGetItem(int pIdItem, IHTransaction pTransaction) throws Exception {
    XItemCache lItemCacheWsp = this.fRepos.fItems[pIdItem];
    return lItemCacheWsp == null ? null : lItemCacheWsp.hCreateItemFromCache();
  }

  /**
   * Same lookup as hGetItem, returning the definition view.
   */
  public final synchronized HItemDef hGetItemDef(String pSpaceItem, String pCode, IHTransaction pTransaction) throws Exception {
    XItemCache lItemCacheWsp = xGetItemCache(pSpaceItem, pCode);
    return lItemCacheWsp == null ? null : lItemCacheWsp.hCreateItemDefFromCache();
  }

  /**
   * Same lookup as hGetItem, returning the versioned definition view.
   */
  public final synchronized HItemDefVers hGetItemDefVers(String pSpaceItem, String pCode, IHTransaction pTransaction) throws Exception {
    XItemCache lItemCacheWsp = xGetItemCache(pSpaceItem, pCode);
    return lItemCacheWsp == null ? null : lItemCacheWsp.hCreateItemDefVersFromCache();
  }

  /**
   * Builds a graph of network views starting at the requested item, following the pointers added
   * by each positioned request, depth-first with an explicit stack, and returns the head node.
   */
  public final synchronized HItemDefVersNet hGetItemDefVersNet(String pSpaceItem, String pCode, IHReqItNet[] pPositionnedReqIts, int pNbLevel,
      IHTransaction pTransaction) throws Exception {
    HItemDefVersNet lItemNetAsk = null;
    XItemCache lItemCache = xGetItemCache(pSpaceItem, pCode);
    if (lItemCache != null) {
      // Création de la référence au contexte de construction des graphes d'items
      HItemDefVersNet.WNetContext lContextNetBuilding = new HItemDefVersNet.WNetContext();

      // Construction de l'item en tête de graphe.
      lItemNetAsk = lItemCache.hCreateItemDefVersNetFromCache(lContextNetBuilding);
      HItemDefVersNet lItemNet = lItemNetAsk;

      XItemCache lItemDestCache = lItemCache;
      int lCurLevel = 0;
      // Paires (id de l'item à construire, niveau).
      HIntArrayList lLevels = new HIntArrayList(32);
      for (;;) {
        // The root is processed at level 1. With pNbLevel 0 there is no limit; with pNbLevel 2 the
        // root gets pointers, its targets are pushed with level 1, and when popped they become
        // level 2, get no pointers and the walk stops, giving root plus direct targets. pNbLevel 1
        // returns the root alone.
        ++lCurLevel;
        // Test du niveau
        if (pNbLevel == 0 || lCurLevel < pNbLevel) {
          // Enregistrement des pointeurs
          for (int i = 0; i < pPositionnedReqIts.length; i++) {
            ((HReqItNetBase) pPositionnedReqIts[i]).xAddPointers(lItemNet, lItemDestCache);
          }
        }
        // Déterminer les items à charger suivants
        // à partir des pointeurs créés --> niveau supérieur.
        for (HItemDefVersNet.HPointer lPointer = lItemNet.fFirstPointer; lPointer != null; lPointer = lPointer.fNextPointer) {
          // Déterminer si l'item est déjà construit.
          List lItemInBuilding = lContextNetBuilding.hGetListItemDefVersNet();
          int lNbItems = lItemInBuilding.size();
          boolean lNotYetBuilded = true;
          for (int i = 0; i < lNbItems; i++) {
            if (((HItemDefVersNet) lItemInBuilding.get(i)).fId == lPointer.fIdDest) {
              lNotYetBuilded = false;
              break;
            }
          }
          if (lNotYetBuilded) { // Alors on l'ajoute à la liste des items à construire.
            int lIndexItemToBuild = 0;
            lNbItems = lLevels.size();
            // Steps by 2 so that only ids, never levels, are compared with the target.
            for (; lIndexItemToBuild < lNbItems; lIndexItemToBuild += 2) {
              if (lLevels.getInt(lIndexItemToBuild) == lPointer.fIdDest) {
                lNotYetBuilded = false;
                break;
              }
            }
            if (lNotYetBuilded) {
              lLevels.addInt(lPointer.fIdDest);
              // Records the level of the node that found the target; the loop increments it when
              // the target is processed.
              lLevels.addInt(lCurLevel);
            }
          }
        }
        if (lLevels.size() > 0) {
          // Pops level first and then id, the reverse of the push order.
          lCurLevel = lLevels.removeInt(lLevels.size() - 1);
          int lItemAFaire = lLevels.removeInt(lLevels.size() - 1);
          lItemDestCache = this.fRepos.fItems[lItemAFaire];
          // The target's cache entry is refreshed before its node is built, as for the head item.
          lItemDestCache.hRefresh();
          lItemNet = lItemDestCache.hCreateItemDefVersNetFromCache(lContextNetBuilding);
        } else {
          // An empty stack ends the walk.
          lItemDestCache = null;
        }
        if (lItemDestCache == null) {
          break;
        }
      }
    }
    return lItemNetAsk;
  }

  /**
   * Same lookup as hGetItem, returning the resource view.
   */
  public final synchronized HItemDefVersRes hGetItemDefVersRes(String pSpaceItem, String pCode, IHTransaction pTransaction) throws Exception {
    XItemCache lItemCacheWsp = xGetItemCache(pSpaceItem, pCode);
    return lItemCacheWsp == null ? null : lItemCacheWsp.hCreateItemDefVersResFromCache();
  }

  /**
   * History listing appends nothing and always returns 0.
   */
  public int hListHistoItem(List pListToAppend, String pSpaceDest, String pCodeDest, IHTransaction pTransaction) throws Exception {
    return 0;
  }

  /**
   * The request must be an IWReqItemFs: wInitRequest binds it to this workspace and returns the
   * first match, and wGetNext returns each next match until null. Items are appended to the
   * caller's list, which is not cleared, and the number appended is returned.
   */
  public final synchronized int hListItems(List pListToAppend, IHReqItem pReqItem, IHTransaction pTransaction) throws Exception {
    int lNbItems = 0;
    IWReqItemFs lReqItemFS = (IWReqItemFs) pReqItem;
    XItemCache lItemCacheWsp = lReqItemFS.wInitRequest(this);
    while (lItemCacheWsp != null) {
      pListToAppend.add(lItemCacheWsp.hCreateItemFromCache());
      lNbItems++;
      lItemCacheWsp = lReqItemFS.wGetNext();
    }
    return lNbItems;
  }

  /**
   * Same request walk as hListItems, appending definition views.
   */
  public final synchronized int hListItemDefs(List pListToAppend, IHReqItem pReqItem, IHTransaction pTransaction) throws Exception {
    int lNbItems = 0;
    IWReqItemFs lReqItemFS = (IWReqItemFs) pReqItem;
    XItemCache lItemCacheWsp = lReqItemFS.wInitRequest(this);
    while (lItemCacheWsp != null) {
      pListToAppend.add(lItemCacheWsp.hCreateItemDefFromCache());
      lNbItems++;
      lItemCacheWsp = lReqItemFS.wGetNext();
    }
    return lNbItems;
  }

  /**
   * Same request walk as hListItems, appending versioned definition views.
   */
  public final synchronized int hListItemDefVers(List pListToAppend, IHReqItem pReqItem, IHTransaction pTransaction) throws Exception {
    int lNbItems = 0;
    IWReqItemFs lReqItemFS = (IWReqItemFs) pReqItem;
    XItemCache lItemCacheWsp = lReqItemFS.wInitRequest(this);
    while (lItemCacheWsp != null) {
      pListToAppend.add(lItemCacheWsp.hCreateItemDefVersFromCache());
      lNbItems++;
      lItemCacheWsp = lReqItemFS.wGetNext();
    }
    return lNbItems;
  }

  /**
   * Same request walk as hListItems, appending resource views.
   */
  public final synchronized int hListItemDefVersRes(List pListToAppend, IHReqItem pReqItem, IHTransaction pTransaction) throws Exception {
    int lNbItems = 0;
    IWReqItemFs lReqItemFS = (IWReqItemFs) pReqItem;
    XItemCache lItemCacheWsp = lReqItemFS.wInitRequest(this);
    while (lItemCacheWsp != null) {
      pListToAppend.add(lItemCacheWsp.hCreateItemDefVersResFromCache());
      lNbItems++;
      lItemCacheWsp = lReqItemFS.wGetNext();
    }
    return lNbItems;
  }

  /**
   * Walks the request like the listings but builds no views and only counts matches.
   */
  public final synchronized int hCountItems(IHReqItem pReqItem, IHTransaction pTransaction) throws Exception {
    int lNbItems = 0;
    IWReqItemFs lReqItemFS = (IWReqItemFs) pReqItem;
    XItemCache lItemCacheWsp = lReqItemFS.wInitRequest(this);
    while (lItemCacheWsp != null) {
      lNbItems++;
      lItemCacheWsp = lReqItemFS.wGetNext();
    }
    return lNbItems;
  }

  public final synchronized int hListSpaces(List pListToAppend, String pPathToSearched, IHTransaction pTransaction) throws Exception {
    // The space node for the path, created if missing, lists its child spaces into the caller's
    // list.
    return this.fSpaces.hGetOrCreateSpace(pPathToSearched, 0).hListSpaces(pListToAppend, pPathToSearched, this);    
  }

  public final synchronized int hListSpaces(List pListToAppend, IHReqItem pReqItems, IHTransaction pTransaction) throws Exception {
    // Always throws; listing spaces by request is not available.
    throw HLogMgr.hNewException("hListSpaces(List pListToAppend, IHReqItem pReqItems, IHTransaction pTransaction) non implémenté.");
  }

  public final IHSearchItem hCreateSearch(IHSearchExpLib pSearchExpLib) throws Exception {
    // Returns null; no search object is provided.
    return null;
  }

  /**
   * Builds a detached in-memory item of the given type; nothing reaches the workspace until
   * hSaveItem is called with it.
   */
  public final IHItem hCreateItem(IHItemType pItemType, String pNewSpaceItem, String pNewCode) throws Exception {
    HItem lItemRes = new HItem(pNewSpaceItem, pNewCode);
    lItemRes.hSetItemType(pItemType);
    return lItemRes;
  }

  /**
   * Not synchronized: if another thread changes fItemTypes during the scan and the iterator throws
   * ConcurrentModificationException, the scan restarts from the start. A type matches only when
   * both code and space are equal.
   */
  public final IHItemType hGetItemType(String pSSSpace, String pSSCode) throws Exception {

    for (;;) {
      try {
        Iterator itItemType = this.fItemTypes.iterator();
        while (itItemType.hasNext()) {
          IHItemType lItemType = (IHItemType) itItemType.next();
          if (lItemType.hGetCode().equals(pSSCode) && lItemType.hGetSpace().equals(pSSSpace)) {
            return lItemType;
          }
        }
        return null;
      } catch (ConcurrentModificationException lE) {
      }
    }
  }

  /**
   * Same retry scan as the lookup by space and code, matching on id instead.
   */
  public final synchronized IHItemType hGetItemType(int pSSId) throws Exception {

    for (;;) {
      try {
        Iterator itItemType = this.fItemTypes.iterator();
        while (itItemType.hasNext()) {
          IHItemType lItemType = (IHItemType) itItemType.next();
          if (lItemType.hGetId() == pSSId) {
            return lItemType;
          }
        }
        return null;
      } catch (ConcurrentModificationException lE) {
      }
    }
  }

  public final Iterator hGetItemTypes() throws Exception {
    // Returns an iterator over the live list, so callers can see ConcurrentModificationException
    // if types change meanwhile.
    return this.fItemTypes.iterator();
  }

  /**
   * Adds every registered type, without filtering on use, and returns how many were added.
   */
  public final int hListItemTypesInUse(List pListToFeed, IHTransaction pTransaction) throws Exception {
    int lNbItemTypesAdded = 0;
    for (int i = 0; i < this.fItemTypes.size(); i++) {
      pListToFeed.add((IHItemType) this.fItemTypes.get(i));
      lNbItemTypesAdded++;
    }
    return lNbItemTypesAdded;
  }

  public final IHTransaction hTransactionOpen() throws Exception {
    // Commit and rollback cast their argument, so they accept only transactions created here; any
    // other kind raises ClassCastException.
    return new XTransactionFs();
  }

  public final void hTransactionCommit(IHTransaction pTransaction) throws Exception {
    ((XTransactionFs) pTransaction).hCommit();
  }

  public final void hTransactionRollback(IHTransaction pTransaction) throws Exception {
    ((XTransactionFs) pTransaction).hRollback();
  }

  public final synchronized void hSaveItem(IHItem pItemToSave, IHTransaction pTransaction, int pEvent) throws Exception {
    // The cache entry is created if missing, then filled from the item with the true flag and the
    // caller's event code.
    xGetOrCreatItemCache(pItemToSave.hGetSpace(), pItemToSave.hGetCode()).hSaveInCache(pItemToSave, true, pEvent);
  }

  /**
   * Returns false when the item is not found or the source refuses removal.
   */
  public final synchronized boolean hRemoveItem(String pSpaceItem, String pCode, IHTransaction pTransaction, int pEvent) throws Exception {
    XItemCache lItemCacheWsp = xGetItemCache(pSpaceItem, pCode);
    if (lItemCacheWsp != null) {
      // The source is removed first; the cache entry is removed only if that succeeded, so memory
      // never drops an item still present in its source.
      boolean lRet = lItemCacheWsp.fSource.hRemove();
      if (lRet) {
        lItemCacheWsp.hRemove(null, true, pEvent);
      }
      return lRet;
    }
    return false;
  }

  /**
   * Subscription locks the listener map rather than the workspace, so it does not wait for
   * workspace operations holding the workspace monitor.
   */
  public final void hSubscribeItemUpdates(int pIdItem, IHItemUpdatesListener pListener) {
    synchronized (this.fItemUpdtListeners) {
      this.fItemUpdtListeners.hAdd(pIdItem, pListener);
    }
  }

  public final void hUnsubscribeItemUpdates(int pIdItem, IHItemUpdatesListener pListener) {
    synchronized (this.fItemUpdtListeners) {
      this.fItemUpdtListeners.hRemoveByKeyAndValue(pIdItem, pListener);
    }
  }

  /**
   * With pLoad true, refreshes every space from the root (null path) and then links all items,
   * linking second so that every item is loaded when links are resolved. With pLoad false only the
   * status is reset.
   */
  public synchronized void hSetModeLoadAllItems(boolean pLoad, boolean pLazyLinked) throws Exception {
    if (pLoad) {
      // When the status is already WORKING, loading is skipped and the status still ends as OK.
      if (this.fStatusItemLoaded != STATUS_ALL_ITEM_LOADED_WORKING) {
        this.fStatusItemLoaded = STATUS_ALL_ITEM_LOADED_WORKING;
        try {
          this.fSpaces.hRefreshAll(null, this, pLazyLinked);
          this.fSpaces.xLinkAllItems();
        } catch (Exception e) {
          // On failure the status returns to NO so that a later call loads again, and the
          // exception is passed on.
          this.fStatusItemLoaded = STATUS_ALL_ITEM_LOADED_NO;
          throw e;
        }
      }
      this.fStatusItemLoaded = STATUS_ALL_ITEM_LOADED_OK;
    } else {
      this.fStatusItemLoaded = STATUS_ALL_ITEM_LOADED_NO;
    }
  }

  /**
   * The field is volatile, so this read needs no lock.
   */
  public int hGetStatusItemLoaded() {
    return this.fStatusItemLoaded;
  }

  /**
   * Checks in order: no actor manager grants the right; a nonzero system admin right grants it;
   * otherwise the account's role decides. Any exception is logged and the right is refused.
   */
  public boolean hCheckRight(IWUser pUser, String pRightLocalId) {
    if (this.fActorMgr == null) {
      return true;
    }
    try {
      if (pUser.hHasRight(HRepositoryFsBase.sRightAdminSystem) != 0) {
        return true;
      }
      return this.fActorMgr.hIsUserRole(pUser.hGetAccount(), pRightLocalId);
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
    return false;
  }

  public final String toString() {
    StringBuffer lStb = new StringBuffer();
    // With code "w1" the result is <workspace code="w1"/>.
    lStb.append("<workspace code=\"").append(this.fCode).append("\"/>");
    return lStb.toString();
  }

  public final int hVersionItem(int pIdItemToCopy, String pCodeNewItem, String pSpaceNewItem, IHTransaction pTransaction) throws Exception {
    // Versioning and release both always throw.
    throw new Exception("non implémenté");
  }

  public final int hReleaseItem(int pIdDevItem, IHTransaction pTransaction) throws Exception {
    throw new Exception("non implémenté");
  }

  public final synchronized void hDeclareSpace(String pSpaceChild, IHTransaction pTrans) throws Exception {

    // The space node is created in memory if missing, then a folder is created for it through its
    // source element.
    fSpaces.hGetOrCreateSpace(pSpaceChild, 0).hGetSourceElem(this, pSpaceChild).hNewFolder();
  }

  /**
   * Returns true when the space's source element has status 2, or when it has none or status -1
   * but a system root is found within the search depth above it.
   */
  public final synchronized boolean hIsSpaceDeclared(String pSpacePart, IHTransaction pTrans) throws Exception {
    XSpace lSpace = fSpaces.hGetOrCreateSpace(pSpacePart, 0);
    IHSourceElem lSourceElem;
    int lStatus = -1;
    lSourceElem = lSpace.hGetSourceElem(this, pSpacePart);
    if(lSourceElem != null) {
      lStatus = lSourceElem.hGetStatus() ;
    }
    if(lStatus == -1) {
      if(lSpace.hSearchSystemRoot(XSpace.sDepthForSearchingRootSystemSpace) != null) {
        lStatus = 2;
      } else {
        // Neither found: the node just created by hGetOrCreateSpace is removed if empty, so
        // queries on unknown spaces leave no empty nodes.
        fSpaces.hRemoveSpaceIfEmpty(pSpacePart, 0);
      }
    }
    
    return lStatus == 2;
  }

  public IHSourceElem hGetSourceSpace(String pSpaceChild) throws Exception {
    // Not synchronized, unlike the other space methods; creates the space node if missing.
    return fSpaces.hGetOrCreateSpace(pSpaceChild, 0).hGetSourceElem(this, pSpaceChild);
  }

  
  /**
   * @return true si l'espace a bien été supprimé.
   */
  public final synchronized boolean hRemoveSpace(String pSpaceToRemove, IHTransaction pTrans) throws Exception {
    // Returns false for an unknown space and for a system root space, which is never removed.
    boolean lRemoved = false;
    XSpace lSpace = fSpaces.hGetSpace(pSpaceToRemove, 0);
    if(lSpace != null) {
      if(lSpace instanceof XSpaceSystemRoot) {
        return false;
      }
      lRemoved = lSpace.hGetSourceElem(this, pSpaceToRemove).hRemove();
      if(lRemoved) {
        // On success the in-memory content of the space is dropped; on failure it is re-read from
        // the source and relinked so that memory matches what is left.
        lSpace.hRemoveContentSpace(this, pSpaceToRemove);
      } else {
        lSpace.hRefreshAll(pSpaceToRemove, this, false);
        lSpace.xLinkAllItems();
      }
    }
    return lRemoved;
  }
  
  public final IHRepository hGetRepository() {
    return this.fRepos;
  }

  public final String hGetCodeWorkspace() {
    return this.fCode;
  }

  public final String hGetTitleWorkspace() throws Exception {
    // The title is the workspace code.
    return fCode;
  }

  public final String hGetDescriptionWorkspace() throws Exception {
    return null;
  }

  public final boolean hGetUseHistory() throws Exception {
    // No history is kept here, and revalidation on change is off.
    return false;
  }

  public final boolean hGetRevalOnSsChange() throws Exception {
    return false;
  }

  public IHSource hGetFolderGeneration() {
    return fFolderGeneration;
  }
  
  public IHSource hGetFolderSource() {
    return this.fSourceRoot;
  }
  
  /**
   * Must run once before the workspace is used: sets the sources, registers the root item type,
   * declares the system overlays, creates the system space nodes and loads their items.
   */
  protected final void wInit(IHSource pSourceMasterRessources, IHSource pSourceSystemRoot, IHSource pFolderGeneration, List pListSystemSpaceDefs, File pTransfCache, List pListSsOverlays) throws Exception {
    // The root is reached by walking up from the master resources source.
    this.fSourceRoot = pSourceMasterRessources.hFindRootSource(null);
        
    this.fTransfCache = pTransfCache;    
    this.fFolderGeneration = pFolderGeneration;
    this.fListSsOverlays = pListSsOverlays;

    // The root item type is built from an in-memory item holding only a text/xml format attribute,
    // and that type is then set as the item's own type.
    HItem lItemSsRoot = new HItem("system", "root.ss.xml");
    lItemSsRoot.hAddAttr("String", "system", "format").hSetStringValue("text/xml");
    HItemTypeFs lItemTypeRoot = new HItemTypeFs(this, lItemSsRoot, xGetContentOverlay("system","root.ss.xml"));
    lItemSsRoot.hSetItemType(lItemTypeRoot);
    this.fItemTypes.add(lItemTypeRoot);
    
    // "/system" maps to the system root source, and each defined space maps to a file source on
    // its declared path.
    this.fSystemSpaces.addOverlay("/system", pSourceSystemRoot);
    for(int iSpaces=0;iSpaces<pListSystemSpaceDefs.size();iSpaces++) {
      HSystemSpaceDef lSpaceDef = (HSystemSpaceDef)pListSystemSpaceDefs.get(iSpaces);
      String path = "/".concat(lSpaceDef.hGetSpace());
      this.fSystemSpaces.addOverlay(path, new HSourceFs(null, lSpaceDef.hGetPath(), ""));
    }

    List lListSpaceRootSystem = new ArrayList();
    //Initialisation de l'espace système
    lListSpaceRootSystem.add(this.fSpaces.hGetOrCreateSpaceSystemRoot(pSourceSystemRoot,"system",0));
    XItemCache lSsRootCache = xGetOrCreatItemCache("system", "root.ss.xml");
    // The root item is stored in its cache entry with the false flag and event -1, then its type
    // is set on the item again.
    lSsRootCache.hSaveInCache(lItemSsRoot, false, -1);
    lItemSsRoot.hSetItemType(lItemTypeRoot);
    //Initialisation des espaces systèmes
    for(int iSpaces=0;iSpaces<pListSystemSpaceDefs.size();iSpaces++) {
      HSystemSpaceDef lSpaceDef = (HSystemSpaceDef)pListSystemSpaceDefs.get(iSpaces);
      String path = "/".concat(lSpaceDef.hGetSpace());
      // The writable flag picks a plain front end or one created with rights value 131; both read
      // through fSystemSpaces.
      WSourceRelFrontEnd lSource = (XSpaceSystemRoot.sSystemSpacesWritable) ? new WSourceRelFrontEnd(this.fSystemSpaces, path)
          : new WSourceRelFrontEndWithRights(this.fSystemSpaces, path, 131);
      XSpaceSystemRoot lSystemSpaceRoot = this.fSpaces.hGetOrCreateSpaceSystemRoot(lSource.wInit(null, null),lSpaceDef.hGetSpace() , 0);
      // Spaces that need no preload are marked loaded here, so xLoadSystemSpace returns at once
      // for them.
      if(!lSpaceDef.fNeedPreload) {
        lSystemSpaceRoot.fContentLoaded = true;
      }
      lListSpaceRootSystem.add(lSystemSpaceRoot);
    }

    //Chargement des espaces systèmes.
    for(int i=0;i<lListSpaceRootSystem.size();i++) {
      XSpaceSystem lSystemSpaceRoot = (XSpaceSystem)lListSpaceRootSystem.get(i);
      xLoadSystemSpace(lSystemSpaceRoot.fSpace, lSystemSpaceRoot.fSource, lSystemSpaceRoot);
    }

  }
  /**
   * Calls wRemove on every registered type; the list itself is kept.
   */
  protected void wUnload() {
    if (this.fItemTypes != null) {
      for (int i = 0; i < this.fItemTypes.size(); i++) {
        ((IHItemType) this.fItemTypes.get(i)).wRemove();
      }
    }
  }

  /**
   * Charge récursivement les items d'un espace système et de ses sous-espaces.
   * @param pSpaceSystemPath chemin de l'espace système
   * @param pSourceSpaceSystem source de l'espace système
   * @param pSpaceSysRoot espace système à charger
   * @throws Exception
   */
  protected final void xLoadSystemSpace(String pSpaceSystemPath, IHSource pSourceSpaceSystem, XSpaceSystem pSpaceSysRoot) throws Exception {
    // Each system space is loaded at most once.
    if (pSpaceSysRoot.fContentLoaded) {
      return;
    }
    try {
      ArrayList lChildsToLoadInThisSpace = new ArrayList();
      // Liste les sources filles de cet espace
      pSourceSpaceSystem.hListSourceChilds(lChildsToLoadInThisSpace);

      // An empty space is only traced, not treated as an error.
      if (lChildsToLoadInThisSpace.size() == 0) {
        HLogMgr.hPublishTrace(new StringBuffer().append("Aucun fichier trouvé dans l'espace système : ").append(pSourceSpaceSystem.hGetUrlFileFormat())
            .toString());
      }

      for (int iChildToTest = 0; iChildToTest < lChildsToLoadInThisSpace.size(); iChildToTest++) {
        IHSource lChild = (IHSource) lChildsToLoadInThisSpace.get(iChildToTest);
        int lStatus = lChild.hGetStatus();
        // Children with status 2 may be items, if the name has a dot after its first character, or
        // subspaces, if it has no dot; names starting with a dot are skipped. Names failing
        // validation are skipped too.
        if (lStatus == 2) {
          String lChildCode = lChild.hGetName();
          int lIndexPoint = lChildCode.indexOf('.');
          if (lIndexPoint > 0) {
            if (HQCode.hValidCode(lChildCode) == 0) {
              XItemCache lChildItemCache = pSpaceSysRoot.hGetItem(lChildCode);
              if (lChildItemCache == null) {
                lChildItemCache = new XItemCache(this, lChild, lChildCode, pSpaceSysRoot.xGetSpaceIntern(pSpaceSystemPath), pSpaceSysRoot);
              }
              // An existing cache entry is reused so that an item already known in this space is
              // reloaded rather than duplicated.
              lChildItemCache.xLoadItemFromSource(false);
            }
          } else if (lIndexPoint < 0) {
            if (HQCode.hValidSpacePart(lChildCode) == 0) {
              // For parent "system" and child "xsl" the path is "system/xsl", and the offset 7
              // points just past "system/" so only the new part is resolved.
              StringBuffer lChildSpaceSystemPath = new StringBuffer(pSpaceSystemPath.length() + lChildCode.length() + 1).append(pSpaceSystemPath)
                  .append('/').append(lChildCode);
              xLoadSystemSpace(lChildSpaceSystemPath.toString(), lChild,
                  (XSpaceSystem) pSpaceSysRoot.hGetOrCreateSpace(lChildSpaceSystemPath.toString(), pSpaceSystemPath.length() + 1));
            }
          }
        } else if (lStatus == 1) {
          // Children with status 1 are loaded only as items, never as subspaces.
          String lChildCode = lChild.hGetName();
          int lIndexPoint = lChildCode.indexOf('.');
          if (lIndexPoint > 0) {
            if (HQCode.hValidCode(lChildCode) == 0) {
              XItemCache lChildItemCache = pSpaceSysRoot.hGetItem(lChildCode);
              if (lChildItemCache == null) {
                lChildItemCache = new XItemCache(this, lChild, lChildCode, pSpaceSysRoot.xGetSpaceIntern(pSpaceSystemPath), pSpaceSysRoot);
              }
              lChildItemCache.xLoadItemFromSource(false);
            }
          }
        }
      }
    } catch (Exception e) {
      // The error is rethrown with the space path and source added; the loaded flag stays unset,
      // so a later call tries again.
      throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec à l'initialisation de l'espace système '").append(pSpaceSystemPath).append(
          "' localisé dans : ").append(pSourceSpaceSystem).toString());
    }
    // Set only after every child was processed without error.
    pSpaceSysRoot.fContentLoaded = true;
  }

  /**
   * Compares the type registered for this item with whether its declared type derives from
   * system/root.ss.xml: registered but no longer derived removes the type; new and derived adds
   * one; both rebuilds it; neither does nothing.
   */
  protected final void xUpdateItemType(XItemCache pItemCache, IHItemType pItemTypeDeclared) throws Exception {
    try {
      IHItemType lItemType = hGetItemType(pItemCache.hGetSpace(), pItemCache.hGetCode());

      boolean lIsTypeRootItemTypeFs = pItemTypeDeclared != null ? pItemTypeDeclared.hIsDerivedFrom("system", "root.ss.xml") : false;
      if (lItemType != null || lIsTypeRootItemTypeFs) {
        if (lItemType != null && !lIsTypeRootItemTypeFs) {
          // Le ss n'est plus ss--> effacement du financement et reset des dérivés
          xRemoveItemTypeFromMem(lItemType);
        } else if (lItemType == null && lIsTypeRootItemTypeFs) {
          // Nouveau ss --> fabrication du nouveau financement.
          HItemTypeFs lNewItemTypeFs = new HItemTypeFs(this, pItemCache.hCreateItemFromCache(), xGetContentOverlay(pItemCache.hGetSpace(),pItemCache.hGetCode()));
          this.fItemTypes.add(lNewItemTypeFs);
        } else {
          // Le ss existait déjà --> rebuild des ItemTypes
          HItemTypeFs lNewItemTypeFs = new HItemTypeFs(this, pItemCache.hCreateItemFromCache(), xGetContentOverlay(pItemCache.hGetSpace(),pItemCache.hGetCode()));
          this.fItemTypes.add(lNewItemTypeFs);
          // Retrait de l'ancien de la liste.
          this.fItemTypes.remove(lItemType);
          for (int j = 0; j < this.fItemTypes.size(); j++) {
            IHItemType lChildItemType = (IHItemType) this.fItemTypes.get(j);
            if (lChildItemType.hIsDerivedFrom(lItemType.hGetSpace(), lItemType.hGetCode()) && lChildItemType != lNewItemTypeFs) {
              lChildItemType.wReset();
            }
          }
        }
      }
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la mise à jours de cette feuille de stockage.");
    }
  }

  /**
   * Types derived from the removed one are reset before it leaves the list, then the removed type
   * is itself told through wRemove.
   */
  protected final void xRemoveItemTypeFromMem(IHItemType pItemTypeToBeRemoved) throws Exception {
    // Retrait du financement des ss derivés
    for (int j = 0; j < this.fItemTypes.size(); j++) {
      IHItemType lChildItemType = (IHItemType) this.fItemTypes.get(j);
      if (pItemTypeToBeRemoved != lChildItemType && lChildItemType.hIsDerivedFrom(pItemTypeToBeRemoved.hGetSpace(), pItemTypeToBeRemoved.hGetCode())) {
        // Ils sont à recalculer en rechargeant le financement.
        lChildItemType.wReset();
      }
    }
    this.fItemTypes.remove(pItemTypeToBeRemoved);
    pItemTypeToBeRemoved.wRemove();
  }

  protected final File xGetTransfCacheOfSpace(String pSpace) {
    // With space "a/b" the result is the a/b directory under fTransfCache.
    return new File(this.fTransfCache, pSpace);
  }

  /**
   * Historise la suppression et notifie puis désinscrit les listeners de l'item.
   */
  protected final void xFireEventItemRemoved(XItemCache pItemCache, IHTransaction pTransaction, int pFlags) {
    // Listeners are read as a snapshot under the map lock and each is unsubscribed before it is
    // called, so each listener of a removed item gets one final event; the calls run outside the
    // lock.
    this.fWspHistory.pushEntry(pItemCache.hGetSpace(), pItemCache.hGetCode(), (byte) 2, pFlags);
    // Appel des listeners.
    HItemUpdatesEvent lEvent = null;
    Object[] lListeners = null;
    int lIdItem = pItemCache.fId;
    synchronized (this.fItemUpdtListeners) {
      lListeners = this.fItemUpdtListeners.hGetValuesByKey(lIdItem);
    }
    if (lListeners != null) {
      lEvent = new HItemUpdatesEvent(this, lIdItem, pTransaction, pFlags);
      for (int i = 0; i < lListeners.length; i++) {
        synchronized (this.fItemUpdtListeners) {
          this.fItemUpdtListeners.hRemoveByKeyAndValue(lIdItem, lListeners[i]);
        }
        ((IHItemUpdatesListener) lListeners[i]).hItemUpdated(lEvent);
      }
    }
  }

  /**
   * Historise la mise à jour et notifie les listeners de l'item.
   */
  protected final void xFireEventItemUpdated(IHItem pItem, IHTransaction pTransaction, int pFlags) {
    // Unlike removal, listeners stay subscribed; the event's transaction is cleared once every
    // listener has been called.
    this.fWspHistory.pushEntry(pItem.hGetSpace(), pItem.hGetCode(), (byte) 1, pFlags);
    // Appel des listeners.
    HItemUpdatesEvent lEvent = null;
    Object[] lListeners = null;
    synchronized (this.fItemUpdtListeners) {
      lListeners = this.fItemUpdtListeners.hGetValuesByKey(pItem.hGetId());
    }
    if (lListeners != null) {
      lEvent = new HItemUpdatesEvent(this, pItem, pTransaction, pFlags);
      for (int i = 0; i < lListeners.length; i++) {
        ((IHItemUpdatesListener) lListeners[i]).hItemUpdated(lEvent);
      }
      lEvent.fTrans = null;
    }
  }

  /**
   * Historise le changement de statut de l'item.
   */
  protected final void xFireEventItemStatus(XItemCache pItemCache) {
    // Status changes are recorded with flags -1 and notify no listener.
    this.fWspHistory.pushEntry(pItemCache.hGetSpace(), pItemCache.hGetCode(), (byte) 3, -1);
  }


  /**
   * Returns the content of the first overlay matching both code and space, or null when there is
   * no list or no match.
   */
  protected String xGetContentOverlay(String pContentOverlaySpace, String pContentOverlayCode) {
    if(this.fListSsOverlays != null) {
      for(int i=0 ; i< this.fListSsOverlays.size() ; i++) {
        XSsOverlay lSSOverlay = (XSsOverlay)this.fListSsOverlays.get(i);
        if(lSSOverlay.fCodeeSs.equals(pContentOverlayCode) && lSSOverlay.fSpaceSs.equals(pContentOverlaySpace)) {
          return lSSOverlay.fContentOverlay;
        }
      }
    }
    return null;
  }
  
  /**
   * The cache key is the prefix, a space and the query string's text, or that text alone when the
   * prefix is null; e.g. prefix "p" with "a=1" gives "p a=1". Returns null when no cache entry
   * exists for the id; pQStr must not be null since its toString is always called.
   */
  public synchronized IFacetCache getFacetCache(int pIdItemFrom, String pPrefCacheKey, HParamsQueryString pQStr ) throws Exception {
    XItemCache lItemCache = fRepos.fItems[pIdItemFrom];
    if (lItemCache != null) {
      CacheMgr lCacheMgr = lItemCache.xGetCacheMgr();
      CacheMgr.CacheDef lCache = lCacheMgr.getCacheDef(pPrefCacheKey!=null ? pPrefCacheKey+' '+pQStr.toString() : pQStr.toString());
      return new FacetCache(lCacheMgr, lItemCache, lCache);
    } else {
      return null;
    }
  }
  
}
