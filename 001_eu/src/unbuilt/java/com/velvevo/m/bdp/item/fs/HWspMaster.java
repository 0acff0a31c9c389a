/*
 * Master workspace that builds the shared source tree of system spaces and content overlays. It
 * owns the extension points and permission manager that slave workspaces return. wInitMaster runs
 * under the workspace lock. It creates the multi-source server, mounts the root system space and
 * the declared system spaces through xInitSystemSpaces, refreshes the tree, locks overlays and
 * marks all items loaded. It then logs the compile problems of each item type. xGetContentOverlay
 * answers overlay lookups by system-space URI from the list given at init.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.helpers.util.SrcNodeFrontEndRestrictRights;
import com.velvevo.src.helpers.util.SrcServerMultiSources;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.extpoints.SubExtPoints;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.ItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.WspTypeFull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Partie "master" de HWorkspaceFs. Elle gère les modèles de données, les systemSpaces et leurs overlays de contenu.
 */
public class HWspMaster extends HWorkspaceFs {

  /**
   * Set by wInitMaster; while it is null, xGetContentOverlay returns null for every URI.
   */
  protected List<WspTypeFull.SsOverlay> fListSsOverlays = null;

  /**
   * Multi-source server behind the workspace tree; system spaces are added to it during init and
   * its overlays are locked afterwards.
   */
  protected SrcServerMultiSources fSrcServerMultiSources = null;
  protected SubExtPoints fExtPoints;
  protected PermissionMgr fPermMgr;

  /**
   * Instanciation du workspace master.
   */
  public HWspMaster(HRepositoryFs2 pRepository, IWspDefinition pWspDef, IWspHandler pWspHanlder) {
    super(pRepository, pWspDef, pWspHanlder);
    // Built from the universe's extension points and permission manager; HWspSlave returns these
    // same instances.
    fExtPoints = new SubExtPoints(pRepository.getUniverse().getExtPoints());
    fPermMgr = new PermissionMgr(pRepository.getUniverse().getPermissionMgr());
  }

  // ##########################################################################
  // ### GESTION DES PERMISSIONS ##############################################
  // ##########################################################################

  @Override
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }

  @Override
  public PermissionMgr getPermissionMgr() {
    return fPermMgr;
  }

  /**
   * Initialisation du workspace maître.
   */
  protected final void wInitMaster(ISrcNode pFolderSsOfSs, List<HSystemSpaceDef> pSystemSpacesDef, List<WspTypeFull.SsOverlay> pListSsOverlay) throws Exception {
    // The lock is held for the whole init and is released in finally, even when a step throws.
    acquireLock();
    try {
      fItemTypesByUri = new HashMap<>();
      fListSsOverlays = pListSsOverlay;
      fSrcServerMultiSources = new SrcServerMultiSources();
      // Root node over the multi-source server, wrapped by SrcNodeFrontEndRestrictRights with the
      // same arguments used for read-only system spaces.
      fSubSrcNode = new SrcNodeFrontEndRestrictRights(fSrcServerMultiSources, "", 3);
      fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
      // System spaces are mounted before the refresh and before overlays are locked, since this
      // call adds them to fSrcServerMultiSources.
      xInitSystemSpaces(pFolderSsOfSs, pSystemSpacesDef, false);
      SrcFeatureRefresh.refresh(fSubSrcNode);
      fSrcServerMultiSources.setOverlaysLocked(true);
      enableModeAllItemsLoaded();

      // Log des modèles en erreur
      Iterator vIt = getItemTypes();
      while (vIt.hasNext()) {
        IItemType vItemType = (IItemType) vIt.next();
        // Any status other than 1 is treated as a failed compile. Each problem is logged as a
        // warning with the source URI, the problem label, the message and any details.
        if (vItemType.getCompilStatus() != 1) {
          Iterator vItErr = vItemType.getCompilProblems();
          while (vItErr.hasNext()) {
            IItemProblem vPb = (IItemProblem) vItErr.next();
            String vMess = vItemType.getItemHolder().getSrcUri() + " compilation " + vPb.getProblemType().label + " :\n" + vPb.getProblemMessage() //
                + (vPb.getProblemDetails() != null ? "\n" + vPb.getProblemDetails() : "");
            LogMgr.publishTrace(vMess, ILogMsg.LogType.Warning);
          }
        }
      }

    } finally {
      releaseLock();
    }
  }

  // ##########################################################################
  // ### GESTION DES SYSTEM SPACES ############################################
  // ##########################################################################
  // Le workspace gére un ensemble d'espaces"SS" qui y sont déclarés.

  protected void xInitSystemSpaces(ISrcNode pFolderSsOfSs, List<HSystemSpaceDef> pSystemSpacesDef, boolean pCheckReadOnly) throws Exception {
    // Injection du ss des ss
    Item vSS = new Item(this, "/~system/root.ss.xml", null);
    // The root system space is registered by hand under /~system/root.ss.xml. Its item type gets
    // the content overlays for that URI and it is given status 1. /~system is mounted on
    // pFolderSsOfSs before the cache entry is fetched, so the entry's source can be taken from it.
    // The entry is then saved and committed.
    IItemType.IItemTypeInternal vItemType = new ItemType(this, vSS, xGetContentOverlay("/~system/root.ss.xml"));
    vSS.setItemType(vItemType);
    vSS.setStatus(1);
    fItemTypesByUri.put("/~system/root.ss.xml", vItemType);
    fSrcServerMultiSources.addOverlay("/~system", pFolderSsOfSs);
    XItemCache vItemCache = xGetOrCreateItemCache("/~system/root.ss.xml", false);
    vSS.setSrcNode(vItemCache.getSource());
    vItemCache.hSaveInCache(vSS, false, "");
    vItemCache.hCommit(vSS, false, "");

    // Injection des ss déclarés
    for (int j = 0; j < pSystemSpacesDef.size(); j++) {
      HSystemSpaceDef vSystemSpaceDef = pSystemSpacesDef.get(j);
      if (xIsSystemSpaceInWsp(vSystemSpaceDef)) {
        // An empty space name maps to the root URI ""; "~param/x" gives "/~param/x".
        String vUri = vSystemSpaceDef.getSpace().length() > 0 ? "/" + vSystemSpaceDef.getSpace() : "";
        ISrcServer vServer;
        // Read-only wrapping applies only when pCheckReadOnly is set; wInitMaster passes false, so
        // the master mounts sources as given.
        if (pCheckReadOnly && vSystemSpaceDef.isReadOnly()) {
          vServer = new SrcNodeFrontEndRestrictRights(vSystemSpaceDef.getSource(), "", 3);
        } else {
          vServer = vSystemSpaceDef.getSource();
        }
        // Each definition picks its own mode: overwrite, or overlay.
        if (vSystemSpaceDef.isOverwriteMode()) {
          fSrcServerMultiSources.addOverwrite(vUri, vServer);
        } else {
          fSrcServerMultiSources.addOverlay(vUri, vServer);
        }
      }
    }
  }

  /**
   * The master mounts only spaces under ~param/, ~system/ or ~data/; HWspSlave uses the inverse
   * test.
   */
  protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pSystemSpaceDef) {
    return pSystemSpaceDef.getSpace().startsWith("~param/") || pSystemSpaceDef.getSpace().startsWith("~system/") || pSystemSpaceDef.getSpace().startsWith("~data/");
  }

  /**
   * Spaces whose name starts with "~" are not searchable.
   */
  protected boolean xIsSystemSpaceSearchable(HSystemSpaceDef pSystemSpaceDef) {
    return !pSystemSpaceDef.getSpace().startsWith("~");
  }

  @Override
  protected String[] xGetContentOverlay(String pSsUri) {
    // Returns null rather than an empty array when nothing matches; two entries with an equal
    // fSsUri give a two-element array in list order.
    List<String> vOverlays = null;
    if (fListSsOverlays != null) {
      for (WspTypeFull.SsOverlay vOverlay : fListSsOverlays) {
        if (vOverlay.fSsUri.equals(pSsUri)) {
          if (vOverlays == null) {
            vOverlays = new ArrayList<>();
          }
          vOverlays.add(vOverlay.fContentOverlay);
        }
      }
    }
    if (vOverlays == null) {
      return null;
    } else {
      String[] vResult = new String[vOverlays.size()];
      vOverlays.toArray(vResult);
      return vResult;
    }
  }

}
