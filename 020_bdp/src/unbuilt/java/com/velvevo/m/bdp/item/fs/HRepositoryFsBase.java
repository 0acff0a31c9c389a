/*
 * Serves as a file-system repository base in which item, item-type, listing and search lookups all
 * refuse with an exception, while it still supplies request factories, a no-op fake transaction
 * and one shared content-access object. Its real work is a slot table of cached items.
 * xAddItemCache hands out array indices, evicting idle entries or growing the array when it is
 * full, xRemoveItemCache frees one slot, and xRemoveWsp drops every slot of a workspace before
 * unloading it. These three methods are synchronized on the repository, so slot search, eviction
 * and growth never interleave.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHReqItem;
import com.velvevo.m.bdp.item.IHReqItemBySpace;
import com.velvevo.m.bdp.item.IHReqItemPointed;
import com.velvevo.m.bdp.item.IHReqItemPointer;
import com.velvevo.m.bdp.item.IHSearchExpLib;
import com.velvevo.m.bdp.item.IHSearchItem;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.HTransactionFake;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.io.File;
import java.util.List;

public abstract class HRepositoryFsBase implements IHRepository{
  protected File fTransfCache = null;
  protected HContentAccessFs fContentAccess;
  /**
   * Indexed by XItemCache.fId; slot 0 is never handed out because scanning restarts at 1. The
   * field starts null, so a subclass must allocate it before xAddItemCache runs.
   */
  protected XItemCache[] fItems = null;
  /**
   * The free-slot scan starts here. It is left on the last slot given, so the next call first
   * steps past that slot.
   */
  protected int fFreeIds = 1;
  public static int sNbItemsInCache = 4096;

  public static String sRightAdminSystem = "admin";
  public static HTrace sTrace = HTraceMgr.hRegister(HRepositoryFsBase.class.getName());

  public HRepositoryFsBase() {
    // Built once per repository and returned by every hGetContentAccess call.
    fContentAccess = new HContentAccessFs(this);
  }

  @Override
  public final IHItem hGetItem(String pSpace, String pCode) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final IHItem hGetItem(String pSpace, String pCode, String pVersion) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final IHItem hGetItem(int pIdItem) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final int hListItems(List pItems, IHReqItem pReq) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final int hListItemDefs(List pItems, IHReqItem pReq) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final int hListItemDefVers(List pItems, IHReqItem pReq) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final int hListVersionsItem(List pLstSids, String pCodeItem) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final int hListVersionsItem(List pLstSids, String pSpace, String pCodeItem) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final int hCountItems(IHReqItem pReq) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final int hListSpaces(List pItems, String pSpace) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final IHSearchItem hCreateSearch(IHSearchExpLib pParams) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  /**
   * Matches the requested interface by identity and returns a new request object; any other class,
   * including a subtype, gives null.
   */
  @Override
  public final IHReqItem hCreateReqItem(Class pClass) throws Exception {
    if(pClass==IHReqItemBySpace.class) return new HReqItemBySpace();
    if(pClass==IHReqItemPointed.class) return new HReqItemPointed();
    if(pClass==IHReqItemPointer.class) return new HReqItemPointer();
    return null;
  }

  @Override
  public final IHReqItNet hCreateReqItemNet(Class pClass) throws Exception {
    if(pClass==IHReqItNetBase.class) return new HReqItNetBase();
    return null;
  }

  @Override
  public final IHItemType hGetItemType(String pIdElSpace, String pIdElCode) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final IHItemType hGetItemType(String pSpace, String pCode, String pVersion) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  @Override
  public final IHItemType hGetItemType(int pIT) throws Exception {
    throw HLogMgr.hNewException("Cette implémentation ne gère pas de repository.");
  }

  /**
   * Transactions are not tracked: every open returns the same fake singleton, and close does
   * nothing.
   */
  @Override
  public final IHTransaction hTransactionOpen() throws Exception {
    return HTransactionFake.sSingleton;
  }

  @Override
  public final void hTransactionClose(IHTransaction pTransaction) throws Exception {
  }

  /**
   * Workspace management does nothing here, but these methods stay overridable, unlike the final
   * ones.
   */
  @Override
  public void hCreateWorkspace(String pWsp, String pCodifSpace, String pAuthent_name, String pAuthent_password, boolean pDelete, boolean pDeleteOnExit) throws Exception {
  }
  @Override
  public void hUpdateWorkspace(String pWsp, String pCodifSpace, String pAuthent_name, String pAuthent_password, boolean pDeleteOnExit, boolean pDeleteVers) throws Exception {
  }
  @Override
  public void hDropWorkspace(String pWsp, String pAuthent_name) throws Exception {
  }

  @Override
  public final IHContentAccess hGetContentAccess() throws Exception{
    return fContentAccess;
  }

  @Override
  public final String hGetImplementation() {
    return "FileSystem";
  }

  /**
   * Scans upward from fFreeIds, wrapping to 1, for a null slot, then stores the item there and
   * records the index in fId. If the scan comes back to its start, the table is full. Up to a
   * tenth of its length (409 of 4096, for example) is then evicted, starting at the slot after
   * start. Scanning then resumes and finds a freed slot.
   */
  protected final synchronized void xAddItemCache(XItemCache pITC) throws Exception{
    int start = fFreeIds;
    boolean again = false;
    while(fItems[fFreeIds]!=null){
      fFreeIds++;
      if(fFreeIds>=fItems.length){
        fFreeIds = 1;
        again = true;
      }
      if(again && fFreeIds==start){
        again = false;
        int toRemove = fItems.length / 10 , i = start + 1;
        while(toRemove>0 && i!=start){
          if(i>=fItems.length) i = 1;
          XItemCache iitc = fItems[i];
          // Evicts only items whose workspace reports status 1, that have no incoming pointer, no
          // item type registered at that index and no pending update keyed by it.
          if(iitc.fWsp.hGetStatusItemLoaded()==1){
            if(iitc.fFirstPointer==null && iitc.fWsp.hGetItemType(i)==null){
              /*
             * Pas de référence directe
             * ni d'update en cours
             */
              if(iitc.fWsp.fItemUpdates.hGetFirstIndexOfKey(i)==-1){
                // Links are undone and the item is taken out of its space before its slot is
                // cleared, so nothing can reach it afterwards.
                iitc.xUnlinkChilds();
                iitc.fWsp.fSpaces.hRemoveItem(iitc, 0);
                fItems[i] = null;
                toRemove--;
              }
            }
          }
          i++;
        }
        // If fewer items than the quota could be evicted, 1024 slots are added. Unless a freed
        // slot comes first, the scan then reaches the new null slots past the old end, e.g. index
        // 4096 in a 4096-long table.
        if(toRemove>0){
          // Allocation d'un cache plus grand...
          XItemCache[] newArray = new XItemCache[fItems.length + 1024];
          System.arraycopy(fItems, 0, newArray, 0, fItems.length);
          fItems = newArray;
        }
      }
    }
    pITC.fId = fFreeIds;
    fItems[fFreeIds] = pITC;
  }

  /**
   * Frees the slot without moving fFreeIds; a later scan reuses it when it passes there.
   */
  protected final synchronized void xRemoveItemCache(XItemCache pITC){
    fItems[pITC.fId] = null;
  }

  /**
   * Scans the whole table, marks each item of pWsp with status -22 and clears its slot, and only
   * then unloads the workspace.
   */
  protected final synchronized void xRemoveWsp(HWorkspaceFs pWsp){
    for(int i=0;i<fItems.length;i++){
      XItemCache itc = fItems[i];
      if(itc!=null && itc.fWsp==pWsp){
        itc.fStatusItem = -22;
        fItems[i] = null;
      }
    }
    pWsp.wUnload();
  }
}
