package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHReqItemBySpace;
import com.velvevo.src.ISrcNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the items of one space in child order, skipping items with status -1 unless
 * fWithItemsNull is set.
 */
public class HReqItemBySpace implements IHReqItemBySpace, IWReqItemFs {

  public String fSpace = null;
  public boolean fWithItemsNull = false;
  protected XItemCache fCurrentItem = null;
  protected HWorkspaceFs fWsp = null;
  protected Iterator<ISrcNode> fChildren = null;

  @Override
  public void hSetValues(String pSpace, boolean pWithItemNulls) {
    fSpace = pSpace;
    fWithItemsNull = pWithItemNulls;
  }

  @Override
  public XItemCache wInitRequest(HWorkspaceFs pWsp) throws Exception {
    // The space is the folder "/<space>" of the workspace ("" for its root), read again at each
    // request; its items are the children whose name holds a point.
    fWsp = pWsp;
    List<ISrcNode> vChildren = new ArrayList<>();
    ISrcNode vSpace = pWsp.findNodeByUri(fSpace == null || fSpace.length() == 0 ? "" : "/" + fSpace);
    if (vSpace != null) vSpace.listChildrenNodes(vChildren);
    fChildren = vChildren.iterator();
    return wGetNext();
  }

  @Override
  public XItemCache wGetNext() throws Exception {
    fCurrentItem = null;
    while (fCurrentItem == null && fChildren != null && fChildren.hasNext()) {
      ISrcNode vNode = fChildren.next();
      if (vNode.getSrcName().indexOf('.') < 0) continue;
      fCurrentItem = fWsp.xGetItemCache(vNode.getSrcUri());
      // Items with status -1 are skipped unless fWithItemsNull is set.
      if (fCurrentItem != null && !fWithItemsNull && fCurrentItem.getPublicStatus() == IHItemDef.STATUS_NULL) fCurrentItem = null;
    }
    return fCurrentItem;
  }
}
