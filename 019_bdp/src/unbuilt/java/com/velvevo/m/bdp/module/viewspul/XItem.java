/*
 * Base entry that ties a network item to its tree and to an alias. The alias starts as the item's
 * code and changes when codes collide.
 */
package com.velvevo.m.bdp.module.viewspul;

import com.velvevo.m.bdp.item.HItemDefVersNet;

public class XItem {

  protected HSpulTree fRoot      = null;

  protected HItemDefVersNet fItem = null;

  protected String    fCodeAlias = null;

  public XItem(HSpulTree pRoot, HItemDefVersNet pItem) {
    fRoot = pRoot;
    fItem = pItem;
    fCodeAlias = fItem.fCode;
  }

  public void wSetAlias(String pAlias) {
    fCodeAlias = pAlias;
  }
}
