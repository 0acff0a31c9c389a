/*
 * Base of cached view sources that track the items they depend on and invalidate themselves on
 * change. One instance is the main source (fViewSourceMain == this): it owns fListItemsInUse and
 * subscribes to workspace updates for each code. Sub-sources forward codes to their main source.
 * An item update or refresh unsubscribes everything and stamps fLastUpdate, and subclasses extend
 * wRemove to drop their loaded state.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.fw.utils.HIntArrayList;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.NotAllowedException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;

import java.util.List;

public abstract class WViewSourceCache implements IHItemUpdatesListener,IHViewSource,IRefreshAspect{
  public HItemDefVers fItemViewSource = null;
  public HModuleViewSourceCache fModule = null;
  public IHViewSource fViewSourceMain = null;
  public long fLastUpdate = 0;

  public IHWorkspace fWsp = null;
  public String fCodeModuleDeleg = null;
    
  protected List<String> fListItemsInUse = null;

  public WViewSourceCache(HItemDefVers pItemIndex, HModuleViewSourceCache pModule) {
    super();
    fWsp = pItemIndex.hGetWorkspace();
    fItemViewSource = pItemIndex;
    fModule = pModule;
    fCodeModuleDeleg = fModule.hGetCodeModule();
  }

  @Override
  public Object getAspect(ISrcAspectDef pAspectDef) throws Exception, NotAllowedException {
    if(pAspectDef == ISrcServer.TYPE){
      return this;
    }else
    if(pAspectDef == IRefreshAspect.TYPE){
      return this;
    }
    // Aspects other than source server and refresh are not provided.
    return null;
  }
  
  /**
   * Must be called before items are added: only here does the main source get its list and
   * timestamp, and without a main source wAddItemInUse does nothing.
   */
  public void hSetViewSourceMain(IHViewSource pViewSourceMain){
    fViewSourceMain = pViewSourceMain;
    if(fViewSourceMain == this){
    	fLastUpdate = System.currentTimeMillis();
      fListItemsInUse = new HIntArrayList();
    }
  }
  

  public void hSetCodeModuleDeleg(String pCode){
    fCodeModuleDeleg = pCode;
  }
  
  /**
   * Unsubscribes every tracked code before clearing the list; fLastUpdate = -1 marks the cache as
   * invalid.
   */
  protected synchronized void wRemove(){
    if(fViewSourceMain == this){
      for(int i = 0; i < fListItemsInUse.size(); i++){
        fWsp.hUnsubscribeItemUpdates(fListItemsInUse.get(i), this);
      }
      fListItemsInUse.clear();
    }
    fLastUpdate = -1;
  }

  //------------Gestion de la source elle même -----------------------------------------
  @Override
  public final void wAddItemInUse(String pCode) {
    // Codes are kept without duplicates, so each item is subscribed at most once per load.
    if(fViewSourceMain == this){
      if(!fListItemsInUse.contains(pCode)){
        fListItemsInUse.add(pCode);
        fWsp.hSubscribeItemUpdates(pCode,this);
      }
    } else
    if (fViewSourceMain != null) {
      fViewSourceMain.wAddItemInUse(pCode);
    }
  }


  @Override
  public final synchronized void hItemUpdated(HItemUpdatesEvent pEvent) {
    // TODO tester si besoin d'etre distribué, pour les sous sources...
    wRemove();
    // Set after wRemove, which had stored -1, so the timestamp records when the invalidation
    // happened.
    fLastUpdate = System.currentTimeMillis();
  }

  @Override
  public boolean refresh() throws Exception {
    // Only the main source clears its state; on a sub-source, refresh does nothing and still
    // returns true.
    if(fViewSourceMain == this){
      wRemove();
      fLastUpdate = System.currentTimeMillis();      
    }
    return true;
  }
}
