/*
 * Serves a workspace of items kept in file sources: each item is found through a tree of spaces
 * rooted at fSpaces and held in a per-item XItemCache, from which item, definition, version and
 * network views are built on demand. Storage-sheet items become item types in fItemTypes, and
 * changes to them reset the types derived from them. wInit must run first: it registers the
 * system-space overlays, builds the root storage-sheet type and loads the system spaces. Saves,
 * inserts and removes go through the cache and then notify the listeners registered per item id in
 * fItemUpdates. Most public methods synchronize on the workspace, while the listener map has its
 * own lock.
 */
package com.velvevo.m.bdp.item.fs;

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

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class HWorkspaceFs implements IHWorkspace{

  /**
   * Values of fStatusItemLoaded: 1 when not all items are loaded, 2 while hSetModeLoadAllItems is
   * loading, 3 once loading is done.
   */
  public static final int STATUS_ALL_ITEM_LOADED_NO = 1;
  public static final int STATUS_ALL_ITEM_LOADED_WORKING = 2;
  public static final int STATUS_ALL_ITEM_LOADED_OK = 3;

  /** Le r\u00e9f\u00e9rentiel \u00e0 employer */
  protected HRepositoryFsBase fRepos = null;
  /** La source racine de l'atelier */
  protected IHSource fSourceRoot = null;

  /** Le r\u00e9pertoire cache des transformations */
  protected File fTransfCache = null;
  /** Le code de l'atelier */
  protected String fCode = null;
  
  protected boolean fCheckUpdateItems = true;
  
  
  /** Les espaces syst\u00e8mes */
  protected ServerMultiSources fSystemSpaces = new ServerMultiSources();
  /** La racine de tous les espaces de l'atelier. */
  protected XSpace fSpaces = new XSpace(null, null);
  /** La liste de tous les types d'items d\u00e9clar\u00e9s */
  protected ArrayList fItemTypes = new ArrayList();
  
  /** Les listeners abonn\u00e9s aux mises \u00e0 jour d'un item, par id. */
  protected HIntMap fItemUpdates = new HIntMap(256);

  /**
   * Volatile because hGetStatusItemLoaded reads it without the workspace lock; it starts at 1,
   * matching STATUS_ALL_ITEM_LOADED_NO.
   */
  protected volatile int fStatusItemLoaded = 1;
  
  /** Gestionnaire des acteurs ; si null, tous les droits sont accord\u00e9s. */
  protected IHActorMgr fActorMgr = null;
  
  /** Dossier de g\u00e9n\u00e9ration */
  protected IHSource fFolderGeneration = null;
  
  /** Les overlays des feuilles de stockage, peut \u00eatre null. */
  protected List fListSsOverlays = null;
  
  /**
   * Only stores the repository and code; sources, system spaces and the type list stay empty until
   * wInit runs.
   */
  public HWorkspaceFs(HRepositoryFsBase pRep, String pCode) {
    fRepos = pRep;
    fCode = pCode;
  }
  
  /**
   * Le chargement et d\u00e9codage des items est g\u00e9r\u00e9 par XItemCache.
   */
  public final synchronized IHItem hGetItem(String pSpace, String pCode, IHTransaction pDumb) throws Exception {
    // A null cache, for an unknown or destroyed item, gives a null item rather than an exception.
    XItemCache lI = xGetItemCache(pSpace, pCode);
    return lI != null ? lI.hCreateItemFromCache() : null;
  }
  
  /**
   * R\u00e9cup\u00e8re l'XItemCache de l'item. Si non pr\u00e9sent, la source est cherch\u00e9e et un XItemCache cr\u00e9\u00e9.
   * @return null si aucune source en correspondance.
   */
  public final XItemCache xGetItemCache(String pSpace, String pCode) throws Exception {
    // Item codes always hold a dot, so a code like "readme" is rejected before any space is
    // created or looked up.
    if(pCode.indexOf('.') < 0) { // impossible d'avoir un tel code item
      return null;
    }
    XItemCache lItem = null;
    // The space node is created if missing; a null result leaves lItem null and the method returns
    // null.
    XSpace lSpc = fSpaces.hGetOrCreateSpace(pSpace, 0);
    if(lSpc != null) {
      lItem = lSpc.hGetItem(pCode);
      if(lItem != null) { // on a l'item mais il peut s'agir d'un item d\u00e9truit
        // A cached entry is refreshed against its source before use, and status -22 after refresh
        // is treated the same as an absent item.
        lItem.hRefresh();
        if(lItem.fStatusItem == -22) {
          lItem = null;
        }
      } else {
        // No cache is created when the source is missing or reports status -1, so a lookup of a
        // nonexistent item leaves no cache entry behind.
        IHSource lSrc = lSpc.hCreateSource(this, pSpace, pCode);
        if(lSrc != null && lSrc.hGetStatus() != -1) {
          lItem = new XItemCache(this, lSrc, pSpace, pCode, lSpc);
          lItem.hRefresh();
        }
      }
    }
    return lItem;
  }
  
  /**
   * Unlike xGetItemCache, this skips the dot check, the source-status check and the refresh, and
   * builds a cache even when hCreateSource returns null; save and insert use it so that a new item
   * gets an entry to write into.
   */
  public final XItemCache xGetOrCreatItemCache(String pSpace, String pCode) throws Exception {
    XItemCache lItem = null;
    XSpace lSpc = fSpaces.hGetOrCreateSpace(pSpace, 0);
    if(lSpc != null) {
      lItem = lSpc.hGetItem(pCode);
      if(lItem == null) {
        IHSource lSrc = lSpc.hCreateSource(this, pSpace, pCode);
        lItem = new XItemCache(this, lSrc, pSpace, pCode, lSpc);
      }
    }
    return lItem;
  }
  
  /** Identique \u00e0 hGetItem(String, String, IHTransaction) mais avec l'id.
   */
  public final synchronized IHItem hGetItem(int pId, IHTransaction pDumb) throws Exception {
    // The id indexes the repository's item array directly, so an id outside the array throws
    // instead of returning null.
    XItemCache lI = fRepos.fItems[pId];
    return lI != null ? lI.hCreateItemFromCache() : null;
  }

  /** Comme hGetItem mais produit un HItemDef. */
  public final synchronized HItemDef hGetItemDef(String pSpace, String pCode, IHTransaction pDumb) throws Exception {
    XItemCache lI = xGetItemCache(pSpace, pCode);
    return lI != null ? lI.hCreateItemDefFromCache() : null;
  }

  public final synchronized HItemDefVers hGetItemDefVers(String pSpace, String pCode, IHTransaction pDumb) throws Exception {
    XItemCache lI = xGetItemCache(pSpace, pCode);
    return lI != null ? lI.hCreateItemDefVersFromCache() : null;
  }

  /**
   * Builds a network of linked items by walking pointers from the starting item, depth first, up
   * to pNivMax levels when pNivMax is non-zero and without limit when it is zero; each item
   * appears once, since destinations already built in lCtx or already waiting in lToParse are
   * skipped.
   */
  public final synchronized HItemDefVersNet hGetItemDefVersNet(String pSpace, String pCode, IHReqItNet[] pReqsNets, int pNivMax, IHTransaction pDumb) throws Exception {
    HItemDefVersNet lRet = null;
    XItemCache lItem = xGetItemCache(pSpace, pCode);
    if(lItem != null) {
      HItemDefVersNet.WNetContext lCtx = new HItemDefVersNet.WNetContext();
      lRet = lItem.hCreateItemDefVersNetFromCache(lCtx);
      HItemDefVersNet lNet = lRet;
      XItemCache lCurItem = lItem;
      int lCurNiv = 0;
      // A stack of (id, level) pairs, stored flat: even slots hold the destination id, odd slots
      // the level at which it was found.
      HIntArrayList lToParse = new HIntArrayList(32);
      do{
        lCurNiv++;
        // With pNivMax 2, the start item (level 1) gets its pointers, while an item popped with
        // level 1 is raised to level 2 and gets none, so the walk reaches one hop from the start.
        if(pNivMax == 0 || lCurNiv < pNivMax) {
          for (int i = 0; i < pReqsNets.length; i++) {
            ((HReqItNetBase)pReqsNets[i]).xAddPointers(lNet, lCurItem);
          }
        }
        for (HItemDefVersNet.HPointer lPointer = lNet.fFirstPointer; lPointer != null; lPointer = lPointer.fNextPointer) {
          // Any destination already present in the context's list is skipped; i set to -1 marks
          // that a match was found.
          List lCur = lCtx.hGetListItemDefVersNet();
          int size = lCur.size();
          int i = 0;
          for(; i < size; i++) {
            if(((HItemDefVersNet)lCur.get(i)).fId == lPointer.fIdDest) {
              i = -1;
              break;
            }
          }
          if(i >= 0) {
            // The step of 2 visits only id slots, so a level value that equals an id is never
            // mistaken for a queued destination.
            for(i = 0, size = lToParse.size(); i < size; i+=2) {
              if(lToParse.getInt(i) == lPointer.fIdDest) {
                i = -1;
                break;
              }
            }
            if(i >= 0) {
              lToParse.addInt(lPointer.fIdDest);
              lToParse.addInt(lCurNiv);
            }
          }
        }
        if(lToParse.size() > 0) {
          // The level is popped before the id because it was pushed after it; taking the last pair
          // makes the walk depth first.
          lCurNiv = lToParse.removeInt(lToParse.size() - 1);
          lCurItem = fRepos.fItems[lToParse.removeInt(lToParse.size() - 1)];
          lCurItem.hRefresh();
          lNet = lCurItem.hCreateItemDefVersNetFromCache(lCtx);
        }else{
          lCurItem = null;
        }
      }while(lCurItem != null);
    }
    return lRet;
  }
  
  public final synchronized HItemDefVersRes hGetItemDefVersRes(String pSpace, String pCode, IHTransaction pDumb) throws Exception {
    XItemCache lI = xGetItemCache(pSpace, pCode);
    return lI != null ? lI.hCreateItemDefVersResFromCache() : null;
  }

  public int hListHistoItem(List pList, String pSpace, String pCode, IHTransaction pTrans) throws Exception {
    return 0;
  }

  /**
   * The request object drives the iteration: wInitRequest returns the first match and wGetNext the
   * following ones until null, and each match is appended as an item; the count returned equals
   * the number appended.
   */
  public final synchronized int hListItems(List pToAppend, IHReqItem pReqItems, IHTransaction pTransactionFast) throws Exception {
    int lNb = 0;
    // Only IWReqItemFs requests are supported here; any other implementation fails with a
    // ClassCastException.
    IWReqItemFs lReq = (IWReqItemFs) pReqItems;
    XItemCache lI = lReq.wInitRequest(this);
    while(lI != null) {
      pToAppend.add(lI.hCreateItemFromCache());
      lNb++;
      lI = lReq.wGetNext();
    }
    return lNb;
  }

  /**
   * Same iteration as hListItems, appending definitions instead of items.
   */
  public final synchronized int hListItemDefs(List pToAppend, IHReqItem pReqItems, IHTransaction pTransactionFast) throws Exception {
    int lNb = 0;
    IWReqItemFs lReq = (IWReqItemFs) pReqItems;
    XItemCache lI = lReq.wInitRequest(this);
    while(lI != null) {
      pToAppend.add(lI.hCreateItemDefFromCache());
      lNb++;
      lI = lReq.wGetNext();
    }
    return lNb;
  }

  /**
   * Same iteration as hListItems, appending versioned definitions.
   */
  public final synchronized int hListItemDefVers(List pToAppend, IHReqItem pReqItems, IHTransaction pTransactionFast) throws Exception {
    int lNb = 0;
    IWReqItemFs lReq = (IWReqItemFs) pReqItems;
    XItemCache lI = lReq.wInitRequest(this);
    while(lI != null) {
      pToAppend.add(lI.hCreateItemDefVersFromCache());
      lNb++;
      lI = lReq.wGetNext();
    }
    return lNb;
  }

  /**
   * Same iteration as hListItems, appending resource-carrying versioned definitions.
   */
  public final synchronized int hListItemDefVersRes(List pToAppend, IHReqItem pReqItems, IHTransaction pTransactionFast) throws Exception {
    int lNb = 0;
    IWReqItemFs lReq = (IWReqItemFs) pReqItems;
    XItemCache lI = lReq.wInitRequest(this);
    while(lI != null) {
      pToAppend.add(lI.hCreateItemDefVersResFromCache());
      lNb++;
      lI = lReq.wGetNext();
    }
    return lNb;
  }

  
  /**
   * Walks the same request iteration without building any view, only counting matches.
   */
  public final synchronized int hCountItems(IHReqItem pReqItems, IHTransaction pTransactionFast) throws Exception {
    int lNb = 0;
    IWReqItemFs lReq = (IWReqItemFs) pReqItems;
    XItemCache lI = lReq.wInitRequest(this);
    while(lI != null) {
      lNb++;
      lI = lReq.wGetNext();
    }
    return lNb;
  }
  
  public final synchronized int hListSpaces(List pToAppend, String pSpaceCur, IHTransaction pTr) throws Exception {
    // The space node for pSpaceCur is created if missing before its child spaces are listed.
    return fSpaces.hGetOrCreateSpace(pSpaceCur, 0).hListSpaces(pToAppend, pSpaceCur, this);
  }

  /** Non impl\u00e9ment\u00e9. */
  public final synchronized int hListSpaces(List pToAppend, IHReqItem pReqItems, IHTransaction pTr) throws Exception {
    throw HLogMgr.hNewException("hListSpaces(List pListToAppend, IHReqItem pReqItems, IHTransaction pTransaction) non impl\u00e9ment\u00e9.");
  }

  public final IHSearchItem hCreateSearch(IHSearchExpLib pLib) throws Exception {
    return null;
  }
  
  /**
   * Builds the item in memory only; nothing is cached or written until hSaveItem or hInsertItem is
   * called.
   */
  public final IHItem hCreateItem(IHItemType pIt, String pSpace, String pCode) throws Exception {
    HItem lIt = new HItem(pSpace, pCode);
    lIt.hSetItemType(pIt);
    return lIt;
  }
  
  /**
   * Not synchronized, so the list can change during the scan; a ConcurrentModificationException
   * restarts the scan from the beginning until it completes, returning the first type matching
   * both code and space, or null.
   */
  public final IHItemType hGetItemType(String pTypeSpace, String pTypeCode) throws Exception {
    while(true) {
      try {
        for(Iterator it = fItemTypes.iterator(); it.hasNext();) {
          IHItemType lIt = (IHItemType) it.next();
          if(lIt.hGetCode().equals(pTypeCode) && lIt.hGetSpace().equals(pTypeSpace)) {
            return lIt;
          }
        }
        return null;
      } catch(ConcurrentModificationException e) {}
    }
  }

  /**
   * Same retry loop as the lookup by space and code, matching on the type id instead.
   */
  public final synchronized IHItemType hGetItemType(int pTypeId) throws Exception {
    while(true) {
      try {
        for(Iterator it = fItemTypes.iterator(); it.hasNext();) {
          IHItemType lIt = (IHItemType) it.next();
          if(lIt.hGetId() == pTypeId) {
            return lIt;
          }
        }
        return null;
      } catch(ConcurrentModificationException e) {}
    }
  }
  
  public final Iterator hGetItemTypes() throws Exception {
    // The iterator runs over fItemTypes itself, not over a copy.
    return fItemTypes.iterator();
  }
  
  /**
   * Appends every declared type, in list order, and returns how many were appended.
   */
  public final int hListItemTypesInUse(List pToAppend, IHTransaction pTransactionFast) throws Exception {
    int lNb = 0;
    for(int i=0; i<fItemTypes.size(); i++) {
      pToAppend.add((IHItemType)fItemTypes.get(i));
      lNb++;
    }
    return lNb;
  }

  /**
   * Transactions here are XTransactionFs objects; commit and rollback cast to that class, so a
   * transaction from another workspace kind fails with a ClassCastException.
   */
  public final IHTransaction hTransactionOpen() throws Exception {
    return new XTransactionFs();
  }
  
  public final void hTransactionCommit(IHTransaction pTr) throws Exception {
    ((XTransactionFs)pTr).hCommit();
  }
  
  public final void hTransactionRollback(IHTransaction pTr) throws Exception {
    ((XTransactionFs)pTr).hRollback();
  }
  
  public final synchronized void hSaveItem(IHItem pItem, int pVersionMode, IHTransaction pTr) throws Exception {
    // The cache entry is written first, so listeners notified next see the saved state.
    xGetOrCreatItemCache(pItem.hGetSpace(), pItem.hGetCode()).hSaveInCache(pItem);
    xFireEventItemUpdated(pItem, pTr);
  }

  /**
   * L'insert est permis m\u00eame si l'item existe d\u00e9j\u00e0.
   */  
  public final synchronized boolean hInsertItem(IHItem pItem, IHTransaction pTr) throws Exception {
    // Works exactly like hSaveItem, so an existing item is overwritten; the result is always true.
    xGetOrCreatItemCache(pItem.hGetSpace(), pItem.hGetCode()).hSaveInCache(pItem);
    xFireEventItemUpdated(pItem, pTr);
    return true;
  }
  
  public final synchronized boolean hRemoveItem(String pSpace, String pCode, int pVersionMode, IHTransaction pTr) throws Exception {
    XItemCache lItem = xGetItemCache(pSpace, pCode);
    if(lItem != null) {
      // The cache entry and the transform cache are removed only after the source itself is
      // removed, so a failed source removal leaves the cached item in place and returns false.
      boolean lRes = lItem.fSource.hRemove();
      if(lRes) {
        lItem.hRemove(null);
        lItem.xRemoveTransfCache();
      }
      return lRes;
    }
    return false;
  }
  
  public final void hSubscribeItemUpdates(int pId, IHItemUpdatesListener pListenerJmsDailySender) {
    // Guarded by the map's own lock rather than the workspace lock, so subscribing never waits on
    // a running synchronized workspace method.
    synchronized (fItemUpdates) {
      fItemUpdates.hAdd(pId, pListenerJmsDailySender);
    }
  }

  public final void hUnsubscribeItemUpdates(int pId, IHItemUpdatesListener pListenerJmsDailySender) {
    synchronized (fItemUpdates) {
      fItemUpdates.hRemoveByKeyAndValue(pId, pListenerJmsDailySender);
    }
  }
  
  /**
   * Status 2 is set before the refresh, so a reentrant call on the same thread during hRefreshAll
   * or xLinkAllItems skips the reload. Either way the status ends at 3, or back at 1 if the load fails.
   */
  public synchronized void hSetModeLoadAllItems(boolean pMode, boolean pReval) throws Exception {
    if(pMode) {
      if(fStatusItemLoaded != 2) {
        fStatusItemLoaded = 2;
        try {
          fSpaces.hRefreshAll(null, this, pReval);
          fSpaces.xLinkAllItems();
        } catch(Exception e) {
          fStatusItemLoaded = 1;
          throw e;
        }
      }
      fStatusItemLoaded = 3;
    } else {
      fStatusItemLoaded = 1;
    }
  }
  
  public int hGetStatusItemLoaded() { return fStatusItemLoaded; }
  
  
  /**
   * With no actor manager every right is granted; otherwise a non-zero system-admin right grants
   * all rights, and anything else is decided by the user's roles.
   */
  public boolean hCheckRight(IWUser pUser, String pRight) {
    if(fActorMgr == null) return true;
    try {
      if(pUser.hHasRight(HRepositoryFsBase.sRightAdminSystem) != 0 ) return true;
      return fActorMgr.hIsUserRole(pUser.hGetAccount(), pRight);
    } catch(Exception e) {
      HLogMgr.hPublishException(e);
      return false;
    }
  }
  
  public final String toString() {
    // For code "main" this yields <workspace code="main"/>.
    return new StringBuffer("<workspace code=\"").append(fCode).append("\"/>").toString();
  }

  public final int hVersionItem(int pId, String pDescr, String pComment, IHTransaction pTr) throws Exception {
    throw new Exception("non impl\u00e9ment\u00e9");
  }

  public final int hReleaseItem(int pNumberForTransaction, IHTransaction pTr) throws Exception {
    throw new Exception("non impl\u00e9ment\u00e9");
  }
  
  public final synchronized void hDeclareSpace(String pSpace, IHTransaction pT) throws Exception {
    // Declaring a space creates its folder through the space's source element.
    fSpaces.hGetOrCreateSpace(pSpace, 0).hGetSourceElem(this, pSpace).hNewFolder();
  }
  
  public final synchronized boolean hIsSpaceDeclared(String pSpace, IHTransaction pT) throws Exception {
    // hGetOrCreateSpace may add a node just for this query; when the space turns out undeclared,
    // that node is removed again if empty.
    XSpace lSpace = fSpaces.hGetOrCreateSpace(pSpace, 0);
    IHSourceElem lE = lSpace.hGetSourceElem(this, pSpace);
    // A missing source element is handled like status -1.
    int lS = lE != null ? lE.hGetStatus() : -1;
    if(lS == -1) {
      // A space with no source of its own still counts as declared when a system root is found
      // above it within the search depth.
      if(lSpace.hSearchSystemRoot(XSpace.sDepthForSearchingRootSystemSpace) != null) {
        lS = 2;
      } else {
        fSpaces.hRemoveSpaceIfEmpty(pSpace, 0);
      }
    }
    // Only status 2 counts as declared.
    return lS == 2;
  }
  
  public IHSourceElem hGetSourceSpace(String pSpace) throws Exception {
    return fSpaces.hGetOrCreateSpace(pSpace, 0).hGetSourceElem(this, pSpace);
  }

  public final synchronized boolean hRemoveSpace(String pSpace, IHTransaction pT) throws Exception {
    boolean lIsOk = false;
    // hGetSpace is used here, not hGetOrCreateSpace, so removing an unknown space creates no node
    // and returns false.
    XSpace lSpace = fSpaces.hGetSpace(pSpace, 0);
    if(lSpace != null) {
      if(!(lSpace instanceof XSpaceSystemRoot)) { // on ne peut retirer un espace syst\u00e8me
        // Space contents and the transform cache are cleared only after the source element is
        // removed.
        lIsOk = lSpace.hGetSourceElem(this, pSpace).hRemove();
        if(lIsOk) {
          lIsOk = lSpace.hRemoveContentSpace(this);
          xGetTransfCacheOfSpace(pSpace).delete();
        }
      }
    }
    return lIsOk;
  }

  public final IHRepository hGetRepository() {
    return fRepos;
  }

  public final String hGetCodeWorkspace() {
    return fCode;
  }

  public final String hGetTitleWorkspace() throws Exception {
    return fCode;
  }

  public final String hGetDescriptionWorkspace() throws Exception {
    return null;
  }

  public final boolean hGetUseHistory() throws Exception {
    return false;
  }

  public final boolean hGetRevalOnSsChange() throws Exception {
    return false;
  }

  public IHSource hGetFolderGeneration() {
    return fFolderGeneration;
  }
  
  public IHSource hGetFolderSource() {
    return fSourceRoot;
  }
  
  /**
   * Initialise l'atelier : feuille de stockage racine, espaces syst\u00e8mes et chargement de leur contenu.
   * 
   * @param pSystemSpaces la liste des d\u00e9finitions d'espaces syst\u00e8mes (HSystemSpaceDef)
   */
  protected final void wInit(IHSource pSourceRoot, IHSource pSourcesSpaceSs, IHSource pFolderGeneration, List pSystemSpaces, File pTransfCache,
      List pListSsOverlays) throws Exception {
    // The root source is resolved from the given source rather than stored as given.
    fSourceRoot = pSourceRoot.hFindRootSource(null);
    fTransfCache = pTransfCache;
    fFolderGeneration = pFolderGeneration;
    fListSsOverlays = pListSsOverlays;
    String lSource = null;
    // Cr\u00e9ation manuelle de l'item de la feuille de stockage racine.
    HItem lItemSsRootMeta = new HItem("system", "root.ss.xml");
    lItemSsRootMeta.hAddAttr("String", "system", "format").hSetStringValue("text/xml");
    HItemTypeFs lItTypeSs = new HItemTypeFs(this, lItemSsRootMeta, xGetContentOverlay("system", "root.ss.xml"));
    lItemSsRootMeta.hSetItemType(lItTypeSs);
    // Added as the first entry in fItemTypes, ahead of any type built later.
    fItemTypes.add(lItTypeSs);
    fSystemSpaces.addOverlay("/system", pSourcesSpaceSs);
    // Each system space is mounted under a path made from its code, so "system.lib" maps to
    // "/system/lib" and then to its file path; all overlays are registered before any front end is
    // built on fSystemSpaces.
    for(int i=0; i<pSystemSpaces.size(); i++) {
      HSystemSpaceDef lDef = (HSystemSpaceDef)pSystemSpaces.get(i);
      lSource  = lDef.hGetSpace().replace('.', '/');
      lSource = "/" + lSource;
      fSystemSpaces.addOverlay(lSource, new HSourceFs(null, lDef.hGetPath(), ""));
    }
    // Cr\u00e9ation des espaces syst\u00e8mes et de la liste des espaces \u00e0 charger.
    List listLoad = new ArrayList();
    // The root system space is the first entry in listLoad and therefore loads first.
    listLoad.add(fSpaces.hGetOrCreateSpaceSystemRoot(pSourcesSpaceSs, "system", 0));
    // The root storage-sheet item is put into the cache directly, since it has no source file to
    // load from.
    XItemCache lItem = xGetOrCreatItemCache("system", "root.ss.xml");
    lItem.hSaveInCache(lItemSsRootMeta);
    lItemSsRootMeta.hSetItemType(lItTypeSs);
    
    for(int i=0; i<pSystemSpaces.size(); i++) {
      HSystemSpaceDef lDef = (HSystemSpaceDef)pSystemSpaces.get(i);
      lSource  = lDef.hGetSpace().replace('.', '/');
      lSource = "/" + lSource;
      WSourceRelFrontEnd lSo;
      // Front ends get rights mask 131 only when system spaces are not writable.
      if(XSpaceSystemRoot.sSystemSpacesWritable) {
        WSourceRelFrontEnd lSobject = new WSourceRelFrontEnd(fSystemSpaces, lSource);
        lSo = lSobject;
      }else {
        WSourceRelFrontEndWithRights libS = new WSourceRelFrontEndWithRights(fSystemSpaces, lSource, 131);
        lSo = libS;
      }
      XSpaceSystemRoot lSps = fSpaces.hGetOrCreateSpaceSystemRoot(lSo.wInit(null, null), lDef.hGetSpace(), 0);
      // Spaces that need no preload are marked loaded here, so xLoadSystemSpace returns at once
      // for them.
      if(!lDef.fNeedPreload) {
        lSps.fContentLoaded = true;
      }
      listLoad.add(lSps);
    }
    for(int i=0; i<listLoad.size(); i++) {
      XSpaceSystem lSps = (XSpaceSystem)listLoad.get(i);
      xLoadSystemSpace(lSps.fSpace, lSps.fSource, lSps);
    }
  }
  
  /**
   * Retire tous les types d'items.
   */
  protected void wUnload() {
    // Types are told to remove themselves, but the list itself is not cleared.
    if(fItemTypes != null) {
      for(int i=0; i<fItemTypes.size(); i++) {
        ((IHItemType)fItemTypes.get(i)).wRemove();
      }
    }
  }
  
  /**
   * Charge r\u00e9cursivement le contenu d'un espace syst\u00e8me.
   * Ne fait rien si l'espace est d\u00e9j\u00e0 marqu\u00e9 comme charg\u00e9 (fContentLoaded).
   */
  protected final void xLoadSystemSpace(String pSpace, IHSource pSource, XSpaceSystem pSpaceTarget) throws Exception {
    if(pSpaceTarget.fContentLoaded) return;
    try{
      ArrayList lTmp = new ArrayList();
      pSource.hListSourceChilds(lTmp);
      // An empty system space is only traced, not treated as an error.
      if(lTmp.size() == 0) HLogMgr.hPublishTrace("Aucun fichier trouv\u00e9 dans l'espace syst\u00e8me : " + pSource.hGetUrlFileFormat());
      for(int i=0; i < lTmp.size(); i++) {               
        IHSource lSource = (IHSource)lTmp.get(i);
        int lST = lSource.hGetStatus();
        // Children with status 2 are either items, when the name holds a dot after the first
        // character, or sub-spaces, when it holds no dot; a name starting with a dot is ignored.
        if(lST == 2) {
          String lName = lSource.hGetName();
          int lNiv = lName.indexOf('.');
          if(lNiv > 0) {
            // Only names for which hValidCode returns 0 are loaded; others are skipped silently.
            if(HQCode.hValidCode(lName) == 0) {
              XItemCache lItemCache = pSpaceTarget.hGetItem(lName);
              // An existing cache entry is reused, so loading twice reloads the same entry rather
              // than creating a duplicate.
              if(lItemCache == null) {
                lItemCache = new XItemCache(this, lSource, pSpace, lName, pSpaceTarget);
              }
              lItemCache.xLoadItemFromSource(false);
            }
          } else if(lNiv < 0) {
            // sans point dans le nom : sous-espace
            String lSpaceChild = new StringBuffer(pSpace.length() + lName.length() + 1).append(pSpace).append('.').append(lName).toString();
            // For space "system" and folder "lib", the child becomes "system.lib" and the offset 7
            // tells the lookup where the new part starts.
            XSpaceSystem lSpaceCur = (XSpaceSystem)pSpaceTarget.hGetOrCreateSpace(lSpaceChild, pSpace.length() + 1);
            xLoadSystemSpace(lSpaceChild, lSource, lSpaceCur);
          }
        } else if(lST == 1) {
          // Children with status 1 can only be items; a dotless name here is neither loaded nor
          // recursed into.
          String lName = lSource.hGetName();
          if(lName.indexOf('.') > 0) {
            if(HQCode.hValidCode(lName) == 0) {
              XItemCache lItemCache = pSpaceTarget.hGetItem(lName);
              if(lItemCache == null) {
                lItemCache = new XItemCache(this, lSource, pSpace, lName, pSpaceTarget);
              }
              lItemCache.xLoadItemFromSource(false);
            }
          }
        }
      }
    } catch(Exception e) {
      // The error is enriched with the space and source and rethrown, so fContentLoaded stays
      // false and a later call retries the load.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 l'initialisation de l'espace syst\u00e8me '" + pSpace + "' localis\u00e9 dans : " + pSource);
    }
    pSpaceTarget.fContentLoaded = true;
  }
  
  
  /**
   * Met \u00e0 jour le type d'item associ\u00e9 \u00e0 une feuille de stockage selon que l'item
   * d\u00e9rive ou non de system/root.ss.xml.
   */
  protected final void xUpdateItemType(XItemCache pItem, IHItemType pItemTypeCurPointed) throws Exception {
    try {
      // The type registered under the item's own space and code is the type built from this
      // storage sheet earlier, if any.
      IHItemType lCurItemType = hGetItemType(pItem.hGetSpace(), pItem.hGetCode());
      boolean lInsSystem = pItemTypeCurPointed != null ? pItemTypeCurPointed.hIsDerivedFrom("system", "root.ss.xml") : false;
      // Four cases: no type and not derived does nothing; a type that no longer derives is
      // removed; a newly derived item gets a type; an existing one is rebuilt.
      if(lCurItemType != null || lInsSystem) {
        if(lCurItemType != null && !lInsSystem) { // l'item n'est plus une feuille de stockage
          xRemoveItemTypeFromMem(lCurItemType);
        } else if(lCurItemType == null && lInsSystem) { // nouvelle feuille de stockage
          HItemTypeFs lNewType = new HItemTypeFs(this, pItem.hCreateItemFromCache(), xGetContentOverlay(pItem.hGetSpace(), pItem.hGetCode()));
          fItemTypes.add(lNewType);
        } else { // mise \u00e0 jour d'une feuille de stockage existante
          HItemTypeFs lType = new HItemTypeFs(this, pItem.hCreateItemFromCache(), xGetContentOverlay(pItem.hGetSpace(), pItem.hGetCode()));
          // The new type is added before the old one is removed, so the list never lacks a type
          // for this storage sheet between the two steps.
          fItemTypes.add(lType);
          fItemTypes.remove(lCurItemType);
          for (int i = 0; i < fItemTypes.size(); i++) {
            IHItemType lT = (IHItemType)fItemTypes.get(i);
            // Types derived from the old definition are reset so they pick up the new one, leaving
            // the new type itself untouched.
            if(lT.hIsDerivedFrom(lCurItemType.hGetSpace(), lCurItemType.hGetCode()) && lT != lType) {
              lT.wReset();
            }
          }
        }
      }
    } catch(Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 la mise \u00e0 jours de cette feuille de stockage.");
    }
  }
  
  /** Retire un type d'item et r\u00e9initialise les types qui en d\u00e9rivent. */
  protected final void xRemoveItemTypeFromMem(IHItemType pItemTypeET) throws Exception {
    // Derived types are reset while the removed type is still in the list, and only then is it
    // removed and told to remove itself.
    for (int i = 0; i < fItemTypes.size(); i++) {
      IHItemType lIt = (IHItemType)fItemTypes.get(i);
      if(pItemTypeET != lIt && lIt.hIsDerivedFrom(pItemTypeET.hGetSpace(), pItemTypeET.hGetCode())) {
        lIt.wReset();
      }
    }
    fItemTypes.remove(pItemTypeET);
    pItemTypeET.wRemove();
  }
  
  
  protected final File xGetTransfCacheOfSpace(String pSpace) {
    // Space "a.b" maps to directory a/b under the transform cache root.
    return new File(fTransfCache, pSpace.replace('.', '/'));
  }
  
  /** D\u00e9sabonne puis notifie les listeners de l'item supprim\u00e9.
   */
  protected final void xFireEventItemRemoved(int pId, IHTransaction pTr) {
    // The listeners are copied under the map lock and called outside it, so a listener can
    // subscribe or unsubscribe without blocking on this loop.
    Object[] lL = null;
    synchronized (fItemUpdates) {
      lL = fItemUpdates.hGetValuesByKey(pId);
    }
    if(lL != null) {
      HItemUpdatesEvent lEvent = new HItemUpdatesEvent(this, pId, pTr);
      for (int i = 0; i < lL.length; i++) {
        synchronized (fItemUpdates) {
          // Each listener is unsubscribed just before its call, so it gets the removal event once
          // and no later events for that id.
          fItemUpdates.hRemoveByKeyAndValue(pId, lL[i]);
        }
        ((IHItemUpdatesListener)lL[i]).hItemUpdated(lEvent);
      }
    }
  }

  /** Notifie les listeners de l'item mis \u00e0 jour.
   */
  protected final void xFireEventItemUpdated(IHItem pItem, IHTransaction pTr) {
    // Listeners are read under the map lock and called outside it; unlike removal, they stay
    // subscribed.
    Object[] lL = null;
    synchronized (fItemUpdates) {
      lL = fItemUpdates.hGetValuesByKey(pItem.hGetId());
    }
    if(lL != null) {
      HItemUpdatesEvent lEvent = new HItemUpdatesEvent(this, pItem, pTr);
      for (int i = 0; i < lL.length; i++) {
        ((IHItemUpdatesListener)lL[i]).hItemUpdated(lEvent);
      }
      // The transaction reference is cleared once every listener has been called, so the event
      // holds no transaction afterwards.
      lEvent.fTrans = null;
    }
  }
  
  /** Retourne le contenu de l'overlay de la feuille de stockage, ou null. */
  protected String xGetContentOverlay(String pSpace, String pCode) {
    // The first overlay matching both code and space wins; with no overlay list or no match the
    // result is null.
    if(fListSsOverlays != null) {
      for (int i = 0; i < fListSsOverlays.size(); i++) {
        XSsOverlay lOver = (XSsOverlay)fListSsOverlays.get(i);
        if(lOver.fCodeeSs.equals(pCode) && lOver.fSpaceSs.equals(pSpace)) {
          return lOver.fContentOverlay;
        }
      }
    }
    return null;
  }
  
  /**
   * A daemon thread, named for example "LoaderWspmain" for workspace code "main", so it does not
   * keep the JVM alive.
   */
  public static class XLoaderSystemItems extends Thread{
    private final HWorkspaceFs workspace;
    
    public XLoaderSystemItems(HWorkspaceFs pAtelier) {
      super("LoaderWsp" + pAtelier.hGetCodeWorkspace());
      this.workspace = pAtelier;
      setDaemon(true);
    }
    
    /**
     * The run only enters and leaves the workspace monitor, so it ends once any synchronized
     * workspace method in progress has released the lock.
     */
    public void run() {
      try {
        HWorkspaceFs lAtelier = workspace;
        // attend la lib\u00e9ration du verrou de l'atelier
        synchronized(lAtelier){
        }
      } catch(Exception e) {
        HLogMgr.hPublishException(e, "Echec au chargement des items des espaces syst\u00e8mes pour l'atelier '" + workspace.hGetCodeWorkspace() + "'.");
      }
    }
  }
  
}
