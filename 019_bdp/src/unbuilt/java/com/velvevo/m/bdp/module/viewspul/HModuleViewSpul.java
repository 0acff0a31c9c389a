/*
 * Holds the settings of a module that builds spul trees: two optional patterns that filter item
 * types by space and by code, and the network requests used to follow pointers from a source item.
 * The loader fills these fields while it parses the module declaration. Each HSpulTree made by
 * wNewViewSource reads them when it loads its tree.
 */
package com.velvevo.m.bdp.module.viewspul;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.viewsource.HModuleViewSourceCache;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;

import java.util.regex.Pattern;

public class HModuleViewSpul extends HModuleViewSourceCache {

  protected Pattern           fSpulSpaceSs   = null;

  protected Pattern           fSpulCodeSs    = null;

  protected IHReqItNet[]       fRequestPointers = null;

  public HModuleViewSpul(IHItemType pItemType, String pCode) {
    super(pItemType, pCode);
  }
  
  public IHReqItNet[] wGetRequests()throws Exception{
    // When no pointer request has been added, one default request with values (1, null, null) is
    // built lazily. These are the same values the loader uses for an unknown type.
    if (fRequestPointers== null){
      fRequestPointers = new IHReqItNet[1];
      fRequestPointers[0] = hGetItemType().hGetRepository().hCreateReqItemNet(IHReqItNetBase.class);
      ((IHReqItNetBase)fRequestPointers[0]).hSetValues(1, null, null);
    }
    return fRequestPointers;
  }
  
  
  public void wAddSpulPointerRequest(IHReqItNet pRequest) {
    if (fRequestPointers == null) {
      fRequestPointers = new IHReqItNet[1];
      fRequestPointers[0] = pRequest;
    } else {
      // Each call grows the array by one, so requests keep their declaration order.
      IHReqItNet[] newRequest = new IHReqItNet[fRequestPointers.length + 1];
      System.arraycopy(fRequestPointers, 0, newRequest, 0, fRequestPointers.length);
      newRequest[fRequestPointers.length] = pRequest;
      fRequestPointers = newRequest;
    }
  }
  
  public WViewSourceCache wNewViewSource(HItemDefVers item) {
    return new HSpulTree(item, this);
  }
}
