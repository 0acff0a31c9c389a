/*
 * Keeps one WViewSourceCache per item; the subclass creates each one through wNewViewSource.
 * hGetSourceServer finds a cached view by item uri, refreshes it when the item's modification date
 * differs, and subscribes to item updates when it first creates a view. hItemUpdated then drops
 * the view for an updated item. The constructor registers the module with MemoryMgr so that
 * freeMemory can evict the oldest views, and wRemove unregisters it and removes every cached view.
 * All uses of fCache here are synchronized on the list itself.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;

import eu.velvevo.fw.mem.IMemoryOwner;
import eu.velvevo.fw.mem.MemoryMgr;

import java.util.ArrayList;

public abstract class HModuleViewSourceCache extends HModule implements IHModuleViewSource, IHItemUpdatesListener, IMemoryOwner {
  protected ArrayList<WViewSourceCache> fCache = new ArrayList<>();

  public HModuleViewSourceCache(IHItemType pItemType, String pCdModule) {
    super(pItemType, pCdModule);
    MemoryMgr.registerMemoryOwner(this);
  }
  
  @Override
  final public void wRemove() {
    MemoryMgr.unregisterMemoryOwner(this);
    synchronized (fCache) {
      for(int i=0; i<fCache.size(); i++){
        fCache.get(i).wRemove();
      }
      fCache.clear();
    }
    
  }
  
  public final ISrcServer hGetSourceServer(HItemDefVers pItem, boolean pModeAutoRefresh) throws Exception {
    WViewSourceCache vResult = null;
    synchronized (fCache) {
      for (int i = 0; i < fCache.size(); i++) {
        WViewSourceCache vViewSource = fCache.get(i);
        if (vViewSource.fItemViewSource.fUri == pItem.fUri) {
          // In auto-refresh mode, a cached view without a main view is discarded and replaced in
          // place by a new view that is its own main.
          if (pModeAutoRefresh && vViewSource.fViewSourceMain == null) {
            vViewSource.wRemove();
            vResult = wNewViewSource(pItem);
            vResult.hSetViewSourceMain(vResult);
            fCache.set(i, vResult);
            return vResult;
          } else if (!vViewSource.fItemViewSource.hGetModifDt().equals(pItem.hGetModifDt())) {
            //Rafraichit la source si la date de modification de l'item a changé.
            SrcFeatureRefresh.refresh(vViewSource);
          }
          return vViewSource;
        }
      }
      vResult = wNewViewSource(pItem);
      if (pModeAutoRefresh) {
        vResult.hSetViewSourceMain(vResult);
      }
      // Subscribes only when a view is added; a view replaced in place keeps the existing
      // subscription.
      pItem.hGetWorkspace().hSubscribeItemUpdates(pItem.fUri, this);
      fCache.add(vResult);
    }
    return vResult;
  }

  public final ISrcServer wCreateSubSourceServer(HItemDefVers pItem, String pCodeModuleDelegation, IHViewSource pParent) throws Exception {
    // Sub-sources are neither cached nor subscribed, and their main view is the parent.
    WViewSourceCache vResult = wNewViewSource(pItem);
    vResult.hSetViewSourceMain(pParent);
    vResult.hSetCodeModuleDeleg(pCodeModuleDelegation);
    return vResult;
  }


  /**
   * Crée la source de l'item.
   * A surcharger pour définir le type de source.
   */
  public abstract WViewSourceCache wNewViewSource(HItemDefVers pItem);


  /** L'item a été modifié, il faut supprimer la source du cache. */
  public final void hItemUpdated(HItemUpdatesEvent pEvent) {
    synchronized (fCache) {
      for (int i = 0; i < fCache.size(); i++) {
        WViewSourceCache vViewSource = fCache.get(i);
        if (vViewSource.fItemViewSource.fUri == pEvent.fUriItem) {
          vViewSource.wRemove();
          fCache.remove(i);
          // Event type 1 also ends the subscription; other event types keep it.
          if (pEvent.fTypeEvent == 1) {
            vViewSource.fWsp.hUnsubscribeItemUpdates(pEvent.fUriItem, this);
          }
          break;
        }
      }
    }
  }

  /** Libération mémoire, on vire les premiers ! */
  public long freeMemory(int pPriority) throws Exception {
    int vCountToRemove= 0;
    synchronized (fCache) {
      int vSize = fCache.size();
      if(vSize > 0){
        // Removes pPriority tenths of the list, at least one and at most all. For example, 7 views
        // at priority 3 give 7*3/10 = 2 by integer division; views are appended, so the first ones
        // are the oldest.
        vCountToRemove = Math.min(Math.max((vSize * pPriority / 10),1), vSize);
        for(int i=0; i<vCountToRemove;i++){
          fCache.get(i).wRemove();
        }
        if(vCountToRemove == 1){
          fCache.remove(0);
        } else {
          ArrayList<WViewSourceCache> vNewCache = new ArrayList<>(vSize-vCountToRemove + 10);
          for(int i=vCountToRemove; i<vSize;i++){
            vNewCache.add(fCache.get(i));
          }
          fCache.clear();
          fCache.addAll(vNewCache);
        }
      }
    }
    // The amount reported is a flat 10000 per removed view.
    return vCountToRemove * 10000;
  }

}
