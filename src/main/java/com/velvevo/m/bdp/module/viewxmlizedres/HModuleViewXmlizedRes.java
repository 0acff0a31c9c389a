/*
 * Module whose view sources are HXmlizedResTree instances, describing an item's resources as XML.
 * The loader fills the root element's qualified name and namespace here.
 */
package com.velvevo.m.bdp.module.viewxmlizedres;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.viewsource.HModuleViewSourceCache;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;

public class HModuleViewXmlizedRes extends HModuleViewSourceCache{

  // Eventuel qualified name et namespace de la racine ( multi )
  protected String fQNameTag = null;
  protected String fNsTag = null;

  public HModuleViewXmlizedRes(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  @Override
  public WViewSourceCache wNewViewSource(HItemDefVers pItem) {
    return new HXmlizedResTree(pItem, this);
  }

}
