/*
 * Walks the items pointed to by one item: wInitRequest loads that item by space and code and
 * resets the cursor, then each wGetNext call returns the next pointed item, or null when none
 * remain.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHReqItemPointed;
import com.velvevo.s.fw.log.HLogMgr;

public class HReqItemPointed implements IHReqItemPointed, IWReqItemFs {

  protected String fSpace = null;
  protected String fCode = null;
  protected int fTypePointer = 1;
  protected XItemCache fCurrentItemCache = null;
  protected int fCurrentPosition = 0;

  @Override
  public void hSetValues(int pTypePointer, String pSpace, String pCode) {
    fTypePointer = pTypePointer;
    fSpace = pSpace;
    fCode = pCode;
  }

  @Override
  public XItemCache wInitRequest(HWorkspaceFs pWsp) throws Exception {
    fCurrentItemCache = null;
    fCurrentPosition = 0;
    // Only a lookup by code is handled; a null code throws instead of scanning the space.
    if (fCode == null) throw HLogMgr.hNewException("Recherche sur les items d'un espace non implémenté.");
    else {
      fCurrentItemCache = pWsp.xGetItemCache(fSpace, fCode);
    }
    return wGetNext();
  }

  @Override
  public XItemCache wGetNext() throws Exception {
    if (fCurrentItemCache != null) {
      Object[] vAttrs = fCurrentItemCache.hGetAttrs();
      int vLen = vAttrs != null ? vAttrs.length : 0;
      // Attributes come in groups of four, type first; the update advances i and fCurrentPosition
      // together.
      for (int i = fCurrentPosition; i < vLen; i = fCurrentPosition += 4) {
        String vType = (String) vAttrs[i];
        if (vType == "Ref" || vType == "Link") {
          XItemCache.XLink vLink = (XItemCache.XLink) vAttrs[i + 3];
          XItemCache vItemPtd = vLink.fPtd;
          vItemPtd.refresh(true);
          // Storing the next group's start, e.g. 8 after a match at 4, stops the next call from
          // returning this link again.
          fCurrentPosition = i + 4;
          return vItemPtd;
        }
      }
    }
    return null;
  }

}
