/*
 * Holds a view module's list of item-network requests and a flag deciding whether the first entry
 * of the network is listed. HModuleViewPrescLoader fills both while parsing configuration. Each
 * HPrescTree it creates reads them when building its tree.
 */
package com.velvevo.m.bdp.module.viewpresc;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.viewsource.HModuleViewSourceCache;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;

public class HModuleViewPresc extends HModuleViewSourceCache {

  protected IHReqItNet[] fRequestPointers = null;
  
  public HModuleViewPresc(IHItemType aItemType, String aCodeModule) {
    super(aItemType, aCodeModule);
  }
  
  /**
   * When nothing was added, this lazily falls back to one request set with value 1 and no
   * namespace or name. Once the array is non-null it is returned as is, so requests added after
   * this call are appended after that default.
   */
  public IHReqItNet[] wGetRequests() throws Exception{
    if (fRequestPointers == null) {
      fRequestPointers = new IHReqItNet[1];
      fRequestPointers[0] = hGetItemType().hGetRepository().hCreateReqItemNet(IHReqItNetBase.class);
      ((IHReqItNetBase)fRequestPointers[0]).hSetValues(1, null, null);
    }
    return fRequestPointers;
    
  }
  
  public void wAddPointerRequest(IHReqItNet aReqPointer){
    if (fRequestPointers == null) {
      fRequestPointers = new IHReqItNet[1];
      fRequestPointers[0] = aReqPointer;
    } else {
      IHReqItNet[] vReqPointer = new IHReqItNet[fRequestPointers.length+1];
      System.arraycopy(fRequestPointers, 0, vReqPointer, 0, fRequestPointers.length);
      vReqPointer[fRequestPointers.length] = aReqPointer;
      fRequestPointers = vReqPointer;
    }
  }  
  
  protected boolean fIncludeHimself = false;

  /**
   * Each call builds a new HPrescTree bound to this module.
   */
  public WViewSourceCache wNewViewSource(HItemDefVers aItem) {
    return new HPrescTree(aItem,this);
  }
  
}
