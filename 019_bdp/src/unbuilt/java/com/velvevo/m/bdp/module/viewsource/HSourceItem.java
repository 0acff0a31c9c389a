/*
 * Picks the source server for a versioned item. If a module code is given and the item type's
 * module for that code implements IHModuleViewSource, that module supplies the server. Otherwise
 * an HSourceItemMulti or HSourceItemMono is built, depending on whether the repository treats the
 * type's content format as multi-stream.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.co.source.IHSourceServer;

public abstract class HSourceItem {

  /**
   * Variant for nested sources: delegation calls wCreateSubSourceServer with the parent view. A
   * negative item status yields the IHSourceServer.NULL sentinel rather than null, but an unknown
   * item type still returns null.
   */
  public static IHSourceServer hGetSubSourceServer(HItemDefVers pItem, IHWorkspace pWsp, String pCodeModuleDelegation, IHViewSource pParent) throws Exception {
    if (pItem.fStatus < 0) {
      return IHSourceServer.NULL;
    }
    IHSourceServer vResult = null;
    IHItemType vItemType = pWsp.hGetItemType(pItem.fIdSs);
    if (vItemType != null) {
      if (pCodeModuleDelegation != null) {
        IHModule vModule = vItemType.hGetModule(pCodeModuleDelegation);
        // A module of another kind is not an error; control falls through to the default item
        // source below.
        if (vModule != null && vModule instanceof IHModuleViewSource) {
          IHModuleViewSource vModuleView = (IHModuleViewSource) vModule;
          return vModuleView.wCreateSubSourceServer(pItem, pCodeModuleDelegation, pParent);
        }
      }
      String vContentFormat = vItemType.hGetContentFormat();
      // The repository's content access decides the layout for the format, so the same item type
      // always gets the same server class.
      boolean vIsMultiStream = pWsp.hGetRepository().hGetContentAccess().hIsMultiStream(vContentFormat);
      if (vIsMultiStream) {
        vResult = new HSourceItemMulti(pItem, pWsp, vContentFormat);
      } else {
        vResult = new HSourceItemMono(pItem, pWsp, vContentFormat);
      }
    }
    return vResult;
  }

  /**
   * A negative item status returns plain null here, unlike the sub-source variant. With
   * pOnlyIfDeleg set, no default server is ever built.
   */
  public static IHSourceServer hGetSourceServer(HItemDefVers pItem, IHWorkspace pWsp, String pCodeModuleDelegation, boolean pModeAutoRefresh, boolean pOnlyIfDeleg)
      throws Exception {
    if (pItem.fStatus < 0) {
      return null;
    }
    IHSourceServer vResult = null;
    IHItemType vItemType = pWsp.hGetItemType(pItem.fIdSs);
    if (vItemType != null) {
      if (pCodeModuleDelegation != null) {
        IHModule vModule = vItemType.hGetModule(pCodeModuleDelegation);
        if (vModule != null && vModule instanceof IHModuleViewSource) {
          IHModuleViewSource vModuleView = (IHModuleViewSource) vModule;
          return vModuleView.hGetSourceServer(pItem, pModeAutoRefresh);
        }
      }
      // Reached only when no delegating view module was found. The NULL sentinel tells the caller
      // that the type exists but offers no delegated view.
      if (pOnlyIfDeleg) {
        return IHSourceServer.NULL;
      } else {
        String vContentFormat = vItemType.hGetContentFormat();
        boolean vIsMultiStream = pWsp.hGetRepository().hGetContentAccess().hIsMultiStream(vContentFormat);
        if (vIsMultiStream) {
          vResult = new HSourceItemMulti(pItem, pWsp, vContentFormat);
        } else {
          vResult = new HSourceItemMono(pItem, pWsp, vContentFormat);
        }
      }
    }
    return vResult;
  }

}
