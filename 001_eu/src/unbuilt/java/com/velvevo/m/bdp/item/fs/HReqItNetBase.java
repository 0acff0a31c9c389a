/*
 * Collects the links of a cached item into the pointer chain of an HItemDefVersNet. It can collect
 * the item's outgoing references (type 1) or the references that point at it (any other type).
 * setFilters picks the direction and an optional link-name predicate. xAddPointers then walks the
 * item cache and appends one HPointer per accepted link through xAddAtEnd, so pointers keep the
 * order in which they were found. fAscFromExact further narrows incoming links when it is set.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.wsp.item.ISubItem;

public class HReqItNetBase implements IHReqItNet, IHReqItNetBase {

  /**
   * Direction code, copied into each pointer built; 1 selects outgoing references and any other
   * value selects incoming ones.
   */
  public int fType = 0;
  /**
   * A null predicate accepts every link name.
   */
  public IPredicate<String> fFilterLinkName = null;
  /**
   * For incoming links, true keeps only plain XRef instances when no sub-item is asked, and
   * requires the exact sub-item rather than a descendant when one is.
   */
  public boolean fAscFromExact;

  @Override
  public HReqItNetBase setFilters(int pDir, IPredicate<String> pFilterLinkName) {
    fType = pDir;
    fFilterLinkName = pFilterLinkName;
    return this;
  }

  /**
   * A non-null pSubItem restricts results to links tied to that sub-item or its descendants; null
   * keeps every link that passes the name filter.
   */
  public void xAddPointers(HItemDefVersNet pItNetToAppend, XItemCache pItemCache, ISubItem pSubItem) {
    if (fType == 1) {
      // Attributes are read as triples: type tag at i, link name at i+1, reference object at i+2;
      // for 6 entries, i takes 0 and 3.
      Object[] vAttrs = pItemCache.hGetAttrs();
      if (vAttrs != null) {
        for (int i = 0; i < vAttrs.length; i += 3) {
          String vType = (String) vAttrs[i];
          if (vType == "Ref") {
            XItemCache.XRef vRef = (XItemCache.XRef) vAttrs[i + 2];
            // References with no resolved target (fPtd null) are skipped.
            if (vRef.fPtd != null) {
              String vRefName = (String) pItemCache.fAttrs[i + 1];
              if (fFilterLinkName == null || fFilterLinkName.match(vRefName)) {
                // Kept when no sub-item is asked, when the link starts from that exact sub-item,
                // or when it starts from one of its descendants.
                if (pSubItem == null || pSubItem == vRef.fFromSubItem || vRef.fFromSubItem != null && pSubItem.isAncestorOf(vRef.fFromSubItem)) {
                  HItemDefVersNet.HPointer vPtr = new HItemDefVersNet.HPointer();
                  xAddAtEnd(pItNetToAppend, vPtr);
                  vPtr.fUriDest = vRef.fPtd.fUri;
                  vPtr.fName = vRefName;
                  vPtr.fType = fType;
                  if (vRef.fFromSubItem != null) {
                    vPtr.fSubItemFrom = vRef.fFromSubItem;
                  }
                  if (vRef instanceof XItemCache.XRefSubItem) {
                    vPtr.fSubItemIdDest = ((XItemCache.XRefSubItem) vRef).fPtdSubItemId;
                    vPtr.fSubItemDest = ((XItemCache.XRefSubItem) vRef).fPtdSubItem;
                  }
                }
              }
            }
          }
        }
      }
    } else {
      // Incoming references form a singly linked list that starts at fFirstPointer.
      for (XItemCache.XRef vRef = pItemCache.fFirstPointer; vRef != null; vRef = vRef.fNextPointer) {
        // With no sub-item asked, every incoming ref passes unless fAscFromExact restricts it to
        // plain XRef. With a sub-item asked, only XRefSubItem refs pass, which the casts below
        // rely on.
        if (pSubItem == null ? (!fAscFromExact || vRef.getClass() == XItemCache.XRef.class) : vRef instanceof XItemCache.XRefSubItem) {
          // The link name sits in the attribute just before the reference in the source item's
          // attribute array.
          int vIdx = vRef.fFromItem.xGetIndexAttrPointer(vRef);
          String vRefName = (String) vRef.fFromItem.fAttrs[vIdx - 1];
          if (fFilterLinkName == null || fFilterLinkName.match(vRefName)) {
            if (pSubItem == null || ((XItemCache.XRefSubItem) vRef).fPtdSubItem != null && (((XItemCache.XRefSubItem) vRef).fPtdSubItem == pSubItem
                || !fAscFromExact && pSubItem.isAncestorOf(((XItemCache.XRefSubItem) vRef).fPtdSubItem))) {
              HItemDefVersNet.HPointer vPtr = new HItemDefVersNet.HPointer();
              xAddAtEnd(pItNetToAppend, vPtr);
              // For incoming links the destination is the referring item, so the from and dest
              // roles are swapped compared with the outgoing branch.
              vPtr.fUriDest = vRef.fFromItem.fUri;
              vPtr.fName = vRefName;
              vPtr.fType = fType;
              if (vRef instanceof XItemCache.XRefSubItem) {
                vPtr.fSubItemFrom = ((XItemCache.XRefSubItem) vRef).fPtdSubItem;
              }
              if (vRef.fFromSubItem != null) {
                vPtr.fSubItemIdDest = vRef.fFromSubItem.getSid();
                vPtr.fSubItemDest = vRef.fFromSubItem;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Walks to the tail on each call to keep insertion order, so appending n pointers one by one
   * scans the chain n times.
   */
  protected void xAddAtEnd(HItemDefVersNet pItNetToAppend, HItemDefVersNet.HPointer pPtr) {
    HItemDefVersNet.HPointer vPtr = pItNetToAppend.fFirstPointer;
    if (vPtr == null) {
      pItNetToAppend.fFirstPointer = pPtr;
    } else {
      for (; vPtr.fNextPointer != null; vPtr = vPtr.fNextPointer) {
        ;
      }
      vPtr.fNextPointer = pPtr;
    }
  }

}
