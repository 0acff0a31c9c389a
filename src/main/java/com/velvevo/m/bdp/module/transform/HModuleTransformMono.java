/*
 * Transformation module for items with a single output. It lists no further resources, and only
 * the root resource URI has a positive status. fTransform is filled by its loader, while
 * hGetParamTransform here returns null for any input.
 */
package com.velvevo.m.bdp.module.transform;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.s.co.transform.HTransformParams;

import java.util.List;

public class HModuleTransformMono extends HModule implements IHModuleTransform{

  protected HTransformParams fTransform = null;
  
  public HModuleTransformMono(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  @Override
  public HTransformParams hGetParamTransform(HItemDef pItemDef, String pUriRes) throws Exception {
    return null;
  }

  public final int hListUriRes(List pRes, String pFiltreUri) throws Exception { return 0; };

  /**
   * A null, empty or "." URI gives status 1, and any other path gives -1; for example "img/a.png"
   * yields -1.
   */
  public int hGetStatusItem(HItemDef pItemDef, String pUriRes) throws Exception {
    if(pUriRes==null || pUriRes.length()==0 || pUriRes.equals(".")) 
      return 1;
    else
      return -1;
  }

  
  
  
}
