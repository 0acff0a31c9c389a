/*
 * Keeps a view source's list of workspace items and the time of its last update, subscribing to
 * each listed item's updates. Only the main source, the one set as its own main, holds the list
 * and subscriptions; other sources forward item ids to their main. An item update or refresh
 * unsubscribes all items, clears the list and records a new update time.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.fw.utils.HIntArrayList;

public abstract class WViewSourceCache implements IHItemUpdatesListener, IHViewSource {

  public HItemDefVers           fItemViewSource     = null;
  
  public HModuleViewSourceCache fModule             = null;
  public IHViewSource           fViewSourceMain     = null;
  public long                   fLastUpdate         = 0;
  
  public IHWorkspace            fWsp                = null;
	public String                 fCodeModuleDeleg    = null;
  
  HIntArrayList                 fListItemsInUse     = null;
  
  public WViewSourceCache(HItemDefVers pItemFolder, HModuleViewSourceCache pModule) {
    this.fWsp = pModule.hGetItemType().hGetWorkspace();
    this.fItemViewSource = pItemFolder;
    this.fModule = pModule;
    this.fCodeModuleDeleg = this.fModule.hGetCodeModule();
  }
  
  @Override
  public void hSetViewSourceMain(IHViewSource pViewSourceMain) {
    this.fViewSourceMain = pViewSourceMain;
    // A source becomes main by being given itself, which starts its update time and an empty item
    // list.
    if (this.fViewSourceMain == this) {
      this.fLastUpdate = System.currentTimeMillis();
      this.fListItemsInUse = new HIntArrayList();
    }
  }
  
  @Override
  public void hSetCodeModuleDeleg(String pCodeModuleDeleg) {
    this.fCodeModuleDeleg = pCodeModuleDeleg;
  }
  
  protected synchronized void wRemove() {
    if (this.fViewSourceMain == this) {
      // J'efface la precedente liste
      for (int i=0; i < this.fListItemsInUse.size(); i++) {
        this.fWsp.hUnsubscribeItemUpdates(this.fListItemsInUse.getInt(i), this);
      }
      this.fListItemsInUse.clear();
    }
    // -1 marks the cache as stale until a caller sets a new time, as hItemUpdated and hRefresh do
    // right after.
    this.fLastUpdate = -1;
  }
  
  @Override
  public final void wAddItemInUse(int pId) {
    if (this.fViewSourceMain == this) {
      // Duplicate ids are skipped, so each item is subscribed once.
      if (!this.fListItemsInUse.containsInt(pId)) {
        this.fListItemsInUse.addInt(pId);
        this.fWsp.hSubscribeItemUpdates(pId, this);
      }
    }
    else if (this.fViewSourceMain != null) {
      this.fViewSourceMain.wAddItemInUse(pId);
    }
  }
  
  @Override
  public final synchronized void hItemUpdated(HItemUpdatesEvent pEvent) {
    // Any tracked item's change drops every subscription, so items must be added again to be
    // tracked.
    wRemove();
    this.fLastUpdate = System.currentTimeMillis();
  }
  
  @Override
  public void hRefresh() throws Exception {
    // On a non-main source, refresh does nothing.
    if (this.fViewSourceMain == this) {
      wRemove();
      this.fLastUpdate = System.currentTimeMillis();
    }
  }
  
}
