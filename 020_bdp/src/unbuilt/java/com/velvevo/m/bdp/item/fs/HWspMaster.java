/*
 * Sets up a master workspace whose system spaces are all mounted as overlays on one multi-source
 * server. wInitMaster resets spaces, item types and the root source, and stores the content
 * overlay list. It must store that list before calling xInitSystemSpaces, which reads it.
 * xInitSystemSpaces builds the "~system" root item, mounts every system space whose code starts
 * with "~", creates a root for each mounted space and loads each root in turn.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.base.HItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.itemtype.fs.HItemTypeFs;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.sourcerel.ServerMultiSources;
import com.velvevo.s.co.sourcerel.WSourceRelFrontEnd;
import com.velvevo.s.co.sourcerel.WSourceRelFrontEndWithRights;

import java.util.ArrayList;
import java.util.List;

public class HWspMaster extends HWorkspaceFs {

  /**
   * Searched by xGetContentOverlay; null means no item has overlay content.
   */
  protected List<XSsOverlay> fListSsOverlays = null;
  protected ServerMultiSources fSystemSpaces = null;  

  public HWspMaster(HRepositoryFsBase pRepository, String pCode) {
    super(pRepository, pCode);
  }

  protected final void wInitMaster(IHSource pFolderSsOfSs, List pSystemSpacesDef, List pListSsOverlay) throws Exception {
    fSpaces = new XSpace(null, false);    
    fItemTypes = new ArrayList<IHItemType>();
    fSystemSpaces = new ServerMultiSources();
    // The root source reads through the same multi-source server, so each overlay mounted later is
    // visible through it.
    fSourceRoot = new WSourceRelFrontEndWithRights(fSystemSpaces, "", 131);
    fListSsOverlays = pListSsOverlay;
    xInitSystemSpaces(pFolderSsOfSs, pSystemSpacesDef);
  }

  protected void xInitSystemSpaces(IHSource pFolderSsOfSs, List pSystemSpacesDef) throws Exception {
    HItem vSS = new HItem(this, "~system", "root.ss.xml");
    IHAttr vAttr = vSS.hAddAttr("String", "~system", "format");
    vAttr.hSetStringValue("text/xml");
    IHItemType vItemType = new HItemTypeFs(this, vSS, xGetContentOverlay("~system", "root.ss.xml"));
    vSS.hSetItemType(vItemType);
    fItemTypes.add(vItemType);
    // Mounting here, before the second loop, lets each front end built there resolve its URI on
    // the server.
    fSystemSpaces.addOverlay("/~system", pFolderSsOfSs);
    for (int j = 0; j < pSystemSpacesDef.size(); j++) {
      HSystemSpaceDef vSystemSpaceDef = (HSystemSpaceDef) pSystemSpacesDef.get(j);
      if (xIsSystemSpaceInWsp(vSystemSpaceDef)) {
        String vUri = "/" + vSystemSpaceDef.hGetSpace();
        fSystemSpaces.addOverlay(vUri, vSystemSpaceDef.hGetSource());
      }
    }
    List vListSpacesSystem = new ArrayList();
    // The "~system" root goes first in the list, so it loads before any other system space.
    vListSpacesSystem.add(fSpaces.hGetOrCreateSpaceSystemRoot(pFolderSsOfSs, "~system", 0, false,true));
    XItemCache vItemCache = xGetOrCreatItemCache("~system", "root.ss.xml");
    vItemCache.hSaveInCache(vSS, false, -1);
    vSS.hSetItemType(vItemType);
    for (int j = 0; j < pSystemSpacesDef.size(); j++) {
      HSystemSpaceDef vSystemSpaceDef = (HSystemSpaceDef) pSystemSpacesDef.get(j);
      if (xIsSystemSpaceInWsp(vSystemSpaceDef)) {
        String vUri = "/" + vSystemSpaceDef.hGetSpace();
        // Writable definitions get a plain front end, and read-only ones get the wrapper with
        // rights.
        WSourceRelFrontEnd vSourceRel = !vSystemSpaceDef.isReadOnly() ?
            new WSourceRelFrontEnd(fSystemSpaces, vUri)
            : new WSourceRelFrontEndWithRights(fSystemSpaces, vUri, 131);
        XSpaceSystemRoot vRoot = fSpaces.hGetOrCreateSpaceSystemRoot(vSourceRel.wInit(null, null), vSystemSpaceDef.hGetSpace(), 0,
            vSystemSpaceDef.isCheckUpdatesNeeded(), vSystemSpaceDef.isReadOnly());
        // Spaces that need no preload are flagged as loaded before the load loop runs.
        if (!vSystemSpaceDef.isNeedPreload()) {
          vRoot.fContentLoaded = true;
        }
        vListSpacesSystem.add(vRoot);
      }
    }
    for (int i = 0; i < vListSpacesSystem.size(); i++) {
      XSpaceSystem vSp = (XSpaceSystem) vListSpacesSystem.get(i);
      xLoadSystemSpace(vSp.fSpace, vSp.fSource, vSp);
    }
  }

  protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pSystemSpaceDef) {
    // For example, "~users" is mounted, while "data" is skipped in both loops of
    // xInitSystemSpaces.
    return (pSystemSpaceDef.hGetSpace().startsWith("~"));
  }

  @Override
  protected String xGetContentOverlay(String pSpace, String pCode) {
    if (fListSsOverlays != null) {
      for (int i = 0; i < fListSsOverlays.size(); i++) {
        XSsOverlay vOverlay = (XSsOverlay) fListSsOverlays.get(i);
        // The first entry matching both code and space wins, and later duplicates are never
        // reached.
        if (vOverlay.fCodeeSs.equals(pCode) && vOverlay.fSpaceSs.equals(pSpace)) {
          return vOverlay.fContentOverlay;
        }
      }
    }
    return null;
  }

}
