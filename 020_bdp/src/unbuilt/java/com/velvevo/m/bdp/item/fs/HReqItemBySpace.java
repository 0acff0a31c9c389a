package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHReqItemBySpace;

/**
 * Iterates over the items of one space in child order, skipping items with status -1 unless
 * fWithItemsNull is set.
 */
public class HReqItemBySpace implements IHReqItemBySpace, IWReqItemFs {

  public String fSpace = null;
  public boolean fWithItemsNull = false;
  protected XItemCache fCurrentItem = null;

  @Override
  public void hSetValues(String pSpace, boolean pWithItemNulls) {
    fSpace = pSpace;
    fWithItemsNull = pWithItemNulls;
  }

  @Override
  public XItemCache wInitRequest(HWorkspaceFs pWsp) throws Exception {
    fCurrentItem = null;
    XSpace vSpace = pWsp.fSpaces.hGetOrCreateSpace(fSpace, 0);
    if (vSpace != null) {
      // Children are refreshed before the first item is read, so the iteration reflects the
      // current folder content.
      vSpace.hRefreshItemsChilds(fSpace, pWsp);
      fCurrentItem = vSpace.fFirstChildItem;
      if (!fWithItemsNull) {
        while (fCurrentItem != null && fCurrentItem.hGetStatus() == -1) {
          fCurrentItem = fCurrentItem.fNextItem;
        }
      }
    }
    return fCurrentItem;
  }

  @Override
  public XItemCache wGetNext() throws Exception {
    if (fCurrentItem != null) {
      fCurrentItem = fCurrentItem.fNextItem;
      // The same skip rule as wInitRequest, so both the first and the following items obey
      // fWithItemsNull.
      while (!fWithItemsNull && fCurrentItem != null && fCurrentItem.hGetStatus() == -1) {
        fCurrentItem = fCurrentItem.fNextItem;
      }
    }
    return fCurrentItem;
  }
}
