/*
 * Builds a slave workspace over a given sub node, sharing the master's item-type map. wInitSlave
 * makes the node the root (relocating it unless its URI is already empty), registers search
 * executors, and sets the cache, data and generation folders. It then mounts the system spaces
 * whose names do not start with "~" into a new multi-source server whose base is the workspace
 * tree. If at least one is mounted, the root node is rebuilt over the merged server and the
 * overlays are locked.
 */
package com.velvevo.m.bdp.item.fs;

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

import eu.velvevo.wsp.provider.IWspDefinition;

import java.io.File;
import java.util.List;

public class HWspSlave extends HWorkspaceFs {

  protected HWspMaster fWspMatser = null;

  public HWspSlave(HRepositoryFsBase pRepository, IWspDefinition pDefinition) {
    super(pRepository, pDefinition);
  }

  public HWspSlave(HRepositoryFsBase pRepository, String pCode) {
    super(pRepository, pCode);
  }

  /**
   * Initialise le node du slave
   * @throws Exception
   */
  protected final synchronized void wInitSlave(final HWspMaster pWorkspaceMaster, final ISrcNode pSubNode, final ISrcNode pFolderGeneration, final File pFolderCache, final File pFolderData, final List pSystemSpaces) throws Exception {
    fWspMatser = pWorkspaceMaster;
    // le système de fichier
    fSubSrcNode = (pSubNode.getSrcUri().equals("")) ? pSubNode : SrcFeatureRelocate.relocateAsRoot(pSubNode);
    fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
    fSearchExecutors.add(new SearchExecutorItem(this));
    fSearchExecutors.add(new SearchExecutorWsp(this));
    // This runs on fSubSrcNode before that node is replaced by the merged front end below.
    SrcFeatureSearch.listExecutors(fSubSrcNode, fSearchExecutors);
    // Les autres composants
    fTransfCache = pFolderCache;
    fPrivateData = FsBasicFactory.newNodeFromCanonicalFile(pFolderData.getCanonicalFile());
    fFolderGeneration = pFolderGeneration;
    // The master's map object itself is reused, so types registered by the master are seen here.
    fItemTypesByUri = pWorkspaceMaster.fItemTypesByUri;
    // Montage des systemSpaces dans le workspace
    SrcServerMultiSources systemMultiSources = null;
    // A null list means there are no system spaces; the multi-source server is created lazily,
    // only when at least one space qualifies.
    if (pSystemSpaces != null) {
      for (int i = 0; i < pSystemSpaces.size(); i++) {
        HSystemSpaceDef def = (HSystemSpaceDef) pSystemSpaces.get(i);
        if (xIsSystemSpaceInWsp(def)) {
          if (systemMultiSources == null) {
            systemMultiSources = new SrcServerMultiSources();
          }
          String ssPathSuf = def.getSpace().length() > 0 ? "/" + def.getSpace() : "";
          // Unlike the master, every read-only space is wrapped here, with no pRI flag.
          ISrcServer systemFs = def.isReadOnly() ? new SrcNodeFrontEndRestrictRights(def.getSource(), "", 3) : def.getSource();
          if (def.isOverwriteMode()) {
            systemMultiSources.addOverwrite(ssPathSuf, systemFs);
          } else {
            systemMultiSources.addOverlay(ssPathSuf, systemFs);
          }
        }
      }
    }
    // The workspace tree becomes the base at "", with the system spaces mounted over it;
    // fWspSrcNode is rebuilt because it was created over the previous node.
    if (systemMultiSources != null) {
      systemMultiSources.setBase("", fSubSrcNode);
      fSubSrcNode = new SrcNodeFrontEnd(systemMultiSources, "");
      fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
      systemMultiSources.setOverlaysLocked(true);
    }
  }
  
  /**
   * Selects names not starting with "~": "docs" is mounted here, while "~lib" is left to the
   * master.
   */
  protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pDef) {
    return !pDef.getSpace().startsWith("~");
  }

}
