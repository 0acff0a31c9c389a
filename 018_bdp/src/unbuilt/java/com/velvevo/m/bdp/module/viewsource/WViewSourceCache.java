/*
 * Base for a cached view source of one item, which either acts as its own main source or forwards
 * to a parent main. Only a main source keeps fListItemsInUse: wAddItemInUse subscribes it once to
 * each item id it is given, and wRemove unsubscribes all of them and clears the list. An update on
 * any watched item runs wRemove and stamps fLastUpdate, while hRefresh only drops the
 * subscriptions.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.fw.utils.HIntArrayList;

public abstract class WViewSourceCache
implements IHItemUpdatesListener, IHViewSource {
    public HItemDefVers fItemViewSource = null;
    public HModuleViewSourceCache fModule = null;
    public IHViewSource fViewSourceMain = null;
    public long fLastUpdate = 0;
    public IHWorkspace fWsp = null;
    public String fCodeModuleDeleg = null;

    /**
     * Non-null only after hSetViewSourceMain(this); every use below is guarded by that same check.
     */
    HIntArrayList fListItemsInUse = null;

    public WViewSourceCache(HItemDefVers pItemFolder, HModuleViewSourceCache pModule) {
        fWsp = pModule.hGetItemType().hGetWorkspace();
        fItemViewSource = pItemFolder;
        fModule = pModule;
        // Defaults to the owning module's code; sub-sources made by wCreateSubSourceServer
        // overwrite it with the delegation code.
        fCodeModuleDeleg = fModule.hGetCodeModule();
    }

    public void hSetViewSourceMain(IHViewSource pViewSourceMain) {
        fViewSourceMain = pViewSourceMain;
        if(fViewSourceMain == this) {
            fLastUpdate = System.currentTimeMillis();
            fListItemsInUse = new HIntArrayList();
        }
    }

    public void hSetCodeModuleDeleg(String pCodeModuleDeleg) {
        fCodeModuleDeleg = pCodeModuleDeleg;
    }

    synchronized protected void wRemove() {
        if(fViewSourceMain == this) {
            for(int i = 0; i < fListItemsInUse.size(); i++) {
                fWsp.hUnsubscribeItemUpdates(fListItemsInUse.getInt(i), this);
            }
            fListItemsInUse.clear();
        }
        // -1 marks the entry as removed; hItemUpdated overwrites it with the current time right
        // after.
        fLastUpdate = -1;
    }

    /**
     * TODO Objet a passer en thread safe
     */
    public final void wAddItemInUse(int pId) {
        if(fViewSourceMain == this) {
            if(!fListItemsInUse.containsInt(pId)) {
                fListItemsInUse.addInt(pId);
                fWsp.hSubscribeItemUpdates(pId, this);
            }
        }
        else if(fViewSourceMain != null) {
            // Sub-sources pass the id to their main, so the subscription lives on the main source;
            // an entry with no main records nothing.
            fViewSourceMain.wAddItemInUse(pId);
        }
    }

    @Override
    final synchronized public void hItemUpdated(HItemUpdatesEvent pEvent) {
        wRemove();
        fLastUpdate = System.currentTimeMillis();
    }

    @Override
    public final void hRefresh() throws Exception {
        // TODO Long si refresh sans update des fils ???
        if(fViewSourceMain == this) wRemove();
    }

}
