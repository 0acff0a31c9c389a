/*
 * Keeps one cached view source per item for a module, hands it out as a source server and drops it
 * when the workspace reports the item changed. Lookups, evictions and clearing all edit fCache
 * while holding its monitor, so they do not interleave. The constructor registers the module with
 * the memory manager, and the module subscribes to updates the first time an item is cached;
 * wRemove undoes the registration and releases every entry.
 */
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

public abstract class HModuleViewSourceCache
extends HModule
implements IHModuleViewSource, IHItemUpdatesListener, IHMemoryOwner {
    
    /**
     * Raw list of WViewSourceCache entries, at most one per item id as added by hGetSourceServer;
     * every read casts, and the list is also the lock object.
     */
    protected ArrayList fCache = new ArrayList();
    
    public HModuleViewSourceCache(IHItemType pItemType, String pCdModule) {
        super(pItemType, pCdModule);
        HMemoryMgr.hRegisterMemoryOwner(this);
    }
    
    public final void wRemove() {
        HMemoryMgr.hUnregisterMemoryOwner(this);
        synchronized(fCache) {
            for(int i = 0; i < fCache.size(); i++ ) {
                WViewSourceCache vViewSource = (WViewSourceCache)fCache.get(i);
                vViewSource.wRemove();
            }
            fCache.clear();
        }
    }
    
    @Override
    public final IHSourceServer hGetSourceServer(HItemDefVers pItem, boolean pModeAutoRefresh) throws Exception {
        WViewSourceCache vResult = null;
        //Il faudrait un lock par ID
        synchronized(fCache) {
            for(int i = 0; i < fCache.size(); i++ ) {
                WViewSourceCache vViewSource = (WViewSourceCache)fCache.get(i);
                if(vViewSource.fItemViewSource.fId == pItem.fId) {
                    // Reuse the entry unless auto refresh is asked for and the entry has no main
                    // source; e.g. an entry first built with pModeAutoRefresh false has
                    // fViewSourceMain null, so a later auto-refresh request replaces it.
                    if(!pModeAutoRefresh || (vViewSource.fViewSourceMain != null)) {
                        return vViewSource;
                    } else {
                        //en mode auto refresh, trop compliqué de cocher chaque item inutilement !! trop de subscribe
                        //On kill le viewsource en cache et on recree un autre , qui reprend l'etat auto refresh
                        vViewSource.wRemove();
                        vResult = wNewViewSource(pItem);
                        vResult.hSetViewSourceMain(vResult);
                        // The replacement takes the same slot, and no new subscription is made
                        // because the item id is unchanged.
                        fCache.set(i, vResult);
                        return vResult;
                    }
                }
            }
            vResult = wNewViewSource(pItem);
            if(pModeAutoRefresh) vResult.hSetViewSourceMain(vResult);
            // The module itself listens for this item, so hItemUpdated evicts the entry when the
            // item changes.
            fItemType.hGetWorkspace().hSubscribeItemUpdates(pItem.fId, this);
            fCache.add(vResult);
        }
        return vResult;
    }
    
    @Override
    public final IHSourceServer wCreateSubSourceServer(HItemDefVers pItem, String pCodeModuleDelegation, IHViewSource pParent) throws Exception {
        WViewSourceCache vResult = wNewViewSource(pItem);
        vResult.hSetViewSourceMain(pParent);
        vResult.hSetCodeModuleDeleg(pCodeModuleDelegation);
        return vResult;
    }

    public abstract WViewSourceCache wNewViewSource(HItemDefVers pItem);
    
    public final void hItemUpdated(HItemUpdatesEvent pEvent) {
        synchronized(fCache) {
            for(int i = 0; i < fCache.size(); i++ ) {
                WViewSourceCache vViewSource = (WViewSourceCache)fCache.get(i);
                if(vViewSource.fItemViewSource.fId == pEvent.fIdItem) {
                    vViewSource.wRemove();
                    fCache.remove(i);
                    // Only event type 1 drops the module's subscription; for other types it stays
                    // active.
                    if(pEvent.fTypeEvent == 1) {
                        fItemType.hGetWorkspace().hUnsubscribeItemUpdates(pEvent.fIdItem, this);
                    }
                    // Stop at the first match: after remove(i) the next entry sits at i, and i++
                    // would skip it.
                    break;
                }
            }
        }
    }
    
    @Override
    public long hFreeMemory(int priority) throws Exception {
        return 0;
    }
    
    
}
