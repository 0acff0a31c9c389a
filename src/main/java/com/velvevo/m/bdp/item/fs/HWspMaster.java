/*
 * Builds the master workspace's file tree by merging a system file system and system spaces into
 * one multi-source server behind a rights-restricting front end. wInitMaster creates the item-type
 * map and the multi-source server, mounts everything through xInitSystemSpaces, refreshes, and
 * then locks the overlays, so all mounting has to happen before the lock. It then switches on
 * loading of all items and logs the compilation problems of each item type as warnings.
 * xGetContentOverlay looks up content overlays in fListSsOverlays, so that list must be set before
 * xInitSystemSpaces builds root.ss.xml.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.item.base.HItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.itemtype.fs.HItemTypeFs;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.helpers.util.SrcNodeFrontEndRestrictRights;
import com.velvevo.src.helpers.util.SrcServerMultiSources;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HWspMaster extends HWorkspaceFs {

  /**
   * Entries are matched on fSsUri by xGetContentOverlay; null means no overlays.
   */
  protected List<XSsOverlay> fListSsOverlays = null;
  protected SrcServerMultiSources fSrcServerMultiSources = null;
  
  public HWspMaster(HRepositoryFsBase pRepository, IWspDefinition pDefinition) {
    super(pRepository, pDefinition);
  }

  public HWspMaster(HRepositoryFsBase pRepository, String pCode) {
    super(pRepository, pCode);
  }

  /**
   * Initialise le node du master
   * @throws Exception
   */
  protected final synchronized void wInitMaster(final ISrcNode pSystemFS, final List pSystemSpaces, List<XSsOverlay> pListSsOverlays) throws Exception {
    fItemTypesByUri = new HashMap<>();
    fListSsOverlays = pListSsOverlays;
    fSrcServerMultiSources = new SrcServerMultiSources();;
    fSubSrcNode = new SrcNodeFrontEndRestrictRights(fSrcServerMultiSources, "", 3);
    fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
    // pRI is false here, so read-only spaces are mounted with their sources unwrapped.
    xInitSystemSpaces(pSystemFS, pSystemSpaces, false);
    // Refresh runs once all mounts are in place, and only then are the overlays locked.
    SrcFeatureRefresh.refresh(fSubSrcNode);
    fSrcServerMultiSources.setOverlaysLocked(true);
    hSetModeLoadAllItems(true);
    // Je vérifie tout de suite les erreurs de compilation
    Iterator it = hGetItemTypes();
    while (it.hasNext()) {
      IHItemType itemType = (IHItemType) it.next();
      // Any status other than 1 logs each problem as a Warning trace: URI, type and message, plus
      // the content on a new line only when it is not null.
      if(itemType.hGetCompilStatus() != 1) {
        Iterator itProb = itemType.hGetCompilProblems();
        while(itProb.hasNext()) {
          IHProblem prob = (IHProblem) itProb.next();
          LogMgr.publishTrace(itemType.getUri()+" compilation "+prob.hGetType()+" :\n"+prob.hGetMessage()+(prob.hGetContent()!=null?"\n"+prob.hGetContent():""), ILogMsg.LogType.Warning);
        }
      }
    }
  }

  
  /**
   * Registers root.ss.xml by hand: it builds the item and its type (with its content overlays),
   * sets status and URI, and records the type in fItemTypesByUri. It mounts pSystemFS at /~system
   * before the cache entry is created and its source read, then saves and commits the item in that
   * cache. Each system space accepted by xIsSystemSpaceInWsp is mounted after that.
   */
  protected void xInitSystemSpaces(ISrcNode pSystemFS, List pSystemSpaces, boolean pRI) throws Exception {
    // Source du fichier root.ss.xml
    HItem rootItem = new HItem(this, "/~system/root.ss.xml");
    HItemTypeFs rootItemType = new HItemTypeFs(this, rootItem, xGetContentOverlay("/~system/root.ss.xml"));
    rootItem.hSetItemType(rootItemType);
    rootItem.fStatus = 1;
    rootItem.fUri = "/~system/root.ss.xml";
    fItemTypesByUri.put("/~system/root.ss.xml", rootItemType);
    fSrcServerMultiSources.addOverlay("/~system", pSystemFS);
    XItemCache rootItemCache = xGetOrCreateItemCache("/~system/root.ss.xml", false);
    rootItem.fSrcNode = rootItemCache.getSource();
    rootItemCache.hSaveInCache(rootItem, false, -1);
    rootItemCache.hCommit(rootItem);
    // et les system spaces
    for (int i = 0; i < pSystemSpaces.size(); i++) {
      HSystemSpaceDef def = (HSystemSpaceDef) pSystemSpaces.get(i);
      if (xIsSystemSpaceInWsp(def)) {
        // For example, space "~lib" gives "/~lib", and an empty space name gives "", which is the
        // root.
        String ssPathSuf = def.getSpace().length() > 0 ? "/" + def.getSpace() : "";
        ISrcServer systemFs;
        if (pRI && def.isReadOnly()) {
          systemFs = new SrcNodeFrontEndRestrictRights(def.getSource(), "", 3);
        } else {
          systemFs = def.getSource();
        }
        // Overwrite-mode spaces go through addOverwrite; all others go through addOverlay.
        if (def.isOverwriteMode()) {
          fSrcServerMultiSources.addOverwrite(ssPathSuf, systemFs);
        } else {
          fSrcServerMultiSources.addOverlay(ssPathSuf, systemFs);
        }
      }
    }
  }
  
  /**
   * The master mounts only spaces whose names start with "~", which is the opposite of the slave's
   * rule; a null name throws here.
   */
  protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pDef) {
    return pDef.getSpace().startsWith("~");
  }
  
  protected boolean xIsSystemSpaceSearchable(HSystemSpaceDef pDef) {
    return !pDef.getSpace().startsWith("~");
  }
    
  /**
   * Gathers fContentOverlay from every entry whose fSsUri equals pCompilUri, in list order. It
   * returns null when there is no list or no match, so it never returns an empty array; two
   * matching entries give an array of length 2.
   */
  @Override
  protected String[] xGetContentOverlay(String pCompilUri) {
    List full = null;
    if(fListSsOverlays!=null) {
      for(XSsOverlay overlayCompil:fListSsOverlays) {
        if(overlayCompil.fSsUri.equals(pCompilUri)) {
          if(full==null) {
            full = new ArrayList();
          }
          full.add(overlayCompil.fContentOverlay);
        }
      }
    }
    if(full==null) {
      return null;
    }
    String[] temp = new String[full.size()];
    full.toArray(temp);
    return temp;
  }
  
}
