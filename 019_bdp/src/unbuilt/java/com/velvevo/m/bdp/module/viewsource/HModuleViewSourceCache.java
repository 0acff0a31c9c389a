package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.fw.mem.HMemoryMgr;
import com.velvevo.s.fw.mem.IHMemoryOwner;

import java.util.ArrayList;

/**
 * Keeps at most one view per item id in fCache, since a new entry is only added when no entry has
 * that id. Every read or change of the list holds the list's monitor.
 */
public abstract class HModuleViewSourceCache extends HModule implements IHModuleViewSource, IHItemUpdatesListener, IHMemoryOwner {
  
  /**
   * Cache des vues (principales ou non) par item.
   */
  protected ArrayList fCache = new ArrayList();
  
  public HModuleViewSourceCache(IHItemType pItemType, String pCode) {
    super(pItemType, pCode);
    HMemoryMgr.hRegisterMemoryOwner(this);
  }
  
  @Override
  public final void wRemove(){
    HMemoryMgr.hUnregisterMemoryOwner(this);
    // Removing cache
    synchronized(fCache){
      for(int i = 0; i < fCache.size(); i++) ((WViewSourceCache)fCache.get(i)).wRemove();
      fCache.clear();
    }
  }   
  
  /**
   * Retourne le ViewSource de l'item, pris dans le cache s'il existe, sinon créé et mis en cache.
   * @param pVers Item dont on veut la vue.
   * @param pCreateIfMain Si vrai, la vue retournée doit être une vue principale.
   */
  @Override
  public final IHSourceServer hGetSourceServer(HItemDefVers pVers, boolean pCreateIfMain) throws Exception {
    IHSourceServer tVSFound = null;
    // Loading item
    synchronized (fCache) {
      // Cherche dans le cache 
      WViewSourceCache tCache = null;
      for(int i = 0; i < fCache.size(); i++){
        WViewSourceCache tViewSourceCache = (WViewSourceCache)fCache.get(i);
        if(tViewSourceCache.fItemViewSource.fId == pVers.fId) {
          // id trouvé. Nous le préférons. 
          if(pCreateIfMain && tViewSourceCache.fViewSourceMain == null){
            // A cached view with no main view cannot answer a main-view request. It is released
            // and replaced in the same slot by a new view that is its own main view, and the
            // subscription made at first load is kept.
            tViewSourceCache.wRemove();
            WViewSourceCache tViewSourceCacheMain = wNewViewSource(pVers);
            tViewSourceCacheMain.hSetViewSourceMain(tViewSourceCacheMain);
            fCache.set(i, tViewSourceCacheMain);
            return tViewSourceCacheMain;
          }
          return tViewSourceCache;
        }
      }
      // vide, le créé
      // Récupère une sous-vue et la met dans le cache (voir les opé de retrait dans le cache cf hItemUpdated )
      tCache = wNewViewSource(pVers);
      // Chargé en tant que vue principale.
      if(pCreateIfMain) tCache.hSetViewSourceMain(tCache);
      // Abonnement. en cas d'item modifié, déchargé.
      fItemType.hGetWorkspace().hSubscribeItemUpdates(pVers.fId, this);
      // ajout 
      fCache.add(tCache);
      // retour nouvelle vue
      return tCache;
    }
  }      
    
  /**
   * Sub views are neither cached nor subscribed. They take the caller's main view and delegate
   * module code.
   */
  @Override
  public final IHSourceServer wCreateSubSourceServer(HItemDefVers pItemDefVers, String pCodeModuleDeleg, IHViewSource pViewSourceMain) throws Exception {
    WViewSourceCache tViewSourceCache = wNewViewSource(pItemDefVers);
    tViewSourceCache.hSetViewSourceMain(pViewSourceMain);
    tViewSourceCache.hSetCodeModuleDeleg(pCodeModuleDeleg);
    return tViewSourceCache;
  }
  
  public abstract WViewSourceCache wNewViewSource(HItemDefVers pItemDefVers);
  
  @Override
  public final void hItemUpdated(HItemUpdatesEvent pEvent) {
    synchronized(fCache){
      for(int i = 0; i < fCache.size(); i++){
        WViewSourceCache tCache = (WViewSourceCache)fCache.get(i);
        if(tCache.fItemViewSource.fId == pEvent.fIdItem){
          // MAJ Item, on supprime du cache.
          tCache.wRemove();
          fCache.remove(i);
          // Déabonnement 
          if(pEvent.fTypeEvent == 1) fItemType.hGetWorkspace().hUnsubscribeItemUpdates(pEvent.fIdItem, this);
          // Ids are unique in the list, so the scan can stop at the first hit.
          break;
        }
      }      
    }
  }
  
  /**
   * Reports nothing freed. Entries only leave the cache through item updates or wRemove.
   */
  @Override
  public long hFreeMemory(int pBagTime) throws Exception {
    return 0;
  }  
  
}
