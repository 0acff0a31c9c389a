/*
 * Holds a view-object module's sections in order and finds them by code or by position;
 * HModuleViewObjectLoader edits the list directly.
 */
package com.velvevo.m.bdp.module.viewobject;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;

import java.util.ArrayList;
import java.util.List;

public class HModuleViewObject extends HModule implements IHModuleViewObject {
  /**
   * The order is the order of additions and inserts made by the loader, which also removes and
   * replaces entries in place.
   */
  protected List fSections = new ArrayList();

  public HModuleViewObject(IHItemType pItemType, String pCdModule) {
    super(pItemType, pCdModule);
  }

  /**
   * Linear scan that returns the first index whose section code equals pCd, or -1 if none does.
   */
  public int hGetIndexSection(String pCd) {
    for (int i = 0; i < fSections.size(); i++) {
      final IHSection vElem = (IHSection) fSections.get(i);
      if (vElem.hGetCode().equals(pCd)) return i;
    }
    return -1;
  }

  public IHSection hGetSection(int pIndex) {
    return (IHSection) fSections.get(pIndex);
  }

  /**
   * Returns the field itself, so callers see later changes and can change it.
   */
  public List hGetListSections() {
    return fSections;
  }

}
