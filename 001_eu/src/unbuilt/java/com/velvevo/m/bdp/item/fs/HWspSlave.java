/*
 * Slave workspace bound to a master. It delegates extension points and permissions to the master,
 * shares the master's item-type map and can copy the master's services. wInitSlave must run before
 * those getters, since they dereference fWspMatser, which it sets. It builds the workspace tree
 * from a given source root and registers search executors. Any system spaces outside ~param/,
 * ~system/ and ~data/ are stacked as an extra layer over that root.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.helpers.util.SrcNodeFrontEndRestrictRights;
import com.velvevo.src.helpers.util.SrcServerMultiSources;
import com.velvevo.wsp.src.search.SearchExecutorItem;
import com.velvevo.wsp.src.search.SearchExecutorWsp;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.wspsvc.IWspService;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Partie esclave de HWorkspace. Elle partage avec le master le cache des modèles de données, les points d'extension et les permissions.
 */
public class HWspSlave extends HWorkspaceFs {

  /**
   * Set in wInitSlave; until then the delegating getters have no master to call.
   */
  protected HWspMaster fWspMatser = null;

  /**
   * Instanciation d'un workspace slave.
   */
  public HWspSlave(HRepositoryFs2 pRepository, IWspDefinition pWspDef, IWspHandler pWspHanlder) {
    super(pRepository, pWspDef, pWspHanlder);
  }

  @Override
  public ExtPoints getExtPoints() {
    return fWspMatser.getExtPoints();
  }

  @Override
  public PermissionMgr getPermissionMgr() {
    return fWspMatser.getPermissionMgr();
  }

  @Override
  public IHWorkspace getWspMaster() {
    return fWspMatser;
  }

  protected final void wInitSlave(HWspMaster pWspMaster, ISrcNode pSourceRoot, ISrcNode pFolderGeneration, File pTransfCache, File pPrivateData, List pSystemSpacesDef) throws Exception {
    acquireLock();
    try {
      // On commence par empiler tout l'environnement d'exécution du workspace
      fWspMatser = pWspMaster;
      // A root whose URI is not empty is relocated so that it acts as the root.
      fSubSrcNode = pSourceRoot.getSrcUri().equals("") ? pSourceRoot : SrcFeatureRelocate.relocateAsRoot(pSourceRoot);
      fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
      // Item and workspace search executors are registered first, then those provided by the
      // source tree are appended.
      fSearchExecutors.add(new SearchExecutorItem(this));
      fSearchExecutors.add(new SearchExecutorWsp(this));
      SrcFeatureSearch.listExecutors(fSubSrcNode, fSearchExecutors);
      fTransfCache = pTransfCache;
      fPrivateData = FsBasicFactory.newNodeFromCanonicalFile(pPrivateData.getCanonicalFile());
      fFolderGeneration = pFolderGeneration;
      // Same map instance as the master's, so item types cached by either workspace are visible to
      // both.
      fItemTypesByUri = pWspMaster.fItemTypesByUri; // On partage avec le master le cache des modèles

      // Ensuite si des systemSpaces ont été définis, on les monte dans le subSrc
      SrcServerMultiSources vSrcServerSystemSp = null;
      // A null list means no system spaces. The server is created only when at least one
      // definition passes the filter.
      if (pSystemSpacesDef != null) {
        for (int j = 0; j < pSystemSpacesDef.size(); j++) {
          HSystemSpaceDef vSystemSpaceDef = (HSystemSpaceDef) pSystemSpacesDef.get(j);
          if (xIsSystemSpaceInWsp(vSystemSpaceDef)) {
            if (vSrcServerSystemSp == null) {
              vSrcServerSystemSp = new SrcServerMultiSources();
            }
            String vUri = vSystemSpaceDef.getSpace().length() > 0 ? "/" + vSystemSpaceDef.getSpace() : "";
            ISrcServer vServer;
            // Unlike the master, read-only definitions are always wrapped here.
            if (vSystemSpaceDef.isReadOnly()) {
              vServer = new SrcNodeFrontEndRestrictRights(vSystemSpaceDef.getSource(), "", 3);
            } else {
              vServer = vSystemSpaceDef.getSource();
            }
            if (vSystemSpaceDef.isOverwriteMode()) {
              vSrcServerSystemSp.addOverwrite(vUri, vServer);
            } else {
              vSrcServerSystemSp.addOverlay(vUri, vServer);
            }
          }
        }
      }
      if (vSrcServerSystemSp != null) {
        // The previous tree becomes the base at "" and the system spaces are stacked above it.
        // Both root nodes are rebuilt over the new front end before the overlays are locked.
        vSrcServerSystemSp.setBase("", fSubSrcNode);
        fSubSrcNode = new SrcNodeFrontEnd(vSrcServerSystemSp, "");
        fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
        vSrcServerSystemSp.setOverlaysLocked(true);
      }
    } finally {
      releaseLock();
    }
  }

  /**
   * Inverse of the master test: spaces under ~param/, ~system/ and ~data/ are left to the master,
   * so "doc" or "~other/x" is mounted here.
   */
  protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pSystemSpaceDef) {
    return !(pSystemSpaceDef.getSpace().startsWith("~param/") || pSystemSpaceDef.getSpace().startsWith("~system/") || pSystemSpaceDef.getSpace().startsWith("~data/"));
  }

  /**
   * Model updates are left to the master.
   */
  @Override
  protected void xUpdateWspModel(XItemCache pItemCache) {
    // Rien à faire côté slave.
  }

  /**
   * Each master service is cloned for this slave and stored under its code, and a later service
   * with the same code replaces an earlier one. When the master has no services map, fServices is
   * left as it was.
   */
  protected void cloneServicesFromMaster() {
    if (fWspMatser.fServices != null) {
      fServices = new HashMap<>();
      for (Iterator<IWspService.IWspServiceInternal> vItSvc = fWspMatser.fServices.values().iterator(); vItSvc.hasNext();) {
        IWspService.IWspServiceInternal vWspService = vItSvc.next();
        fServices.put(vWspService.getSvcCode(), vWspService.cloneFromWspMaster(this));
      }
    }
  }
}
