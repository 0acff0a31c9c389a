/*
 * Initialises a workspace that is its own master: a multi-source server whose base is the
 * relocated workspace tree, with every system space mounted over it. wInitStandAlone sets the
 * folders and the overlay list before xInitSystemSpaces, which reads that list for root.ss.xml and
 * wraps read-only spaces because pRI is true. It loads all items under /~system and under each "~"
 * space, refreshes, locks the overlays, and registers the search executors last.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.helpers.util.SrcServerMultiSources;
import com.velvevo.wsp.src.search.SearchExecutorItem;
import com.velvevo.wsp.src.search.SearchExecutorWsp;

import eu.velvevo.wsp.provider.IWspDefinition;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class HWspStandAlone extends HWspMaster {

  public HWspStandAlone(HRepositoryFsBase pRepository, IWspDefinition pDefinition) {
    super(pRepository, pDefinition);
  }

  public HWspStandAlone(HRepositoryFsBase pRepository, String pCode) {
    super(pRepository, pCode);
  }

  /**
   * Initialise le node du master en mode standAlone
   * @throws Exception
   */
  protected final synchronized void wInitStandAlone(final ISrcNode pSubSrcNode, final ISrcNode pSystemFS, final ISrcNode pFolderGeneration, final List pSystemSpaces, final File pFolderCache, final File pFolderData, final List pListSsOverlays) throws Exception {
    // le système de fichier
    fItemTypesByUri = new HashMap<>();
    fSrcServerMultiSources = new SrcServerMultiSources();
    // The sub node is always relocated as root here, even when its URI is empty.
    fSrcServerMultiSources.setBase("", SrcFeatureRelocate.relocateAsRoot(pSubSrcNode));
    fSubSrcNode = new SrcNodeFrontEnd(fSrcServerMultiSources, "");
    fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
    // Les autres composants
    fTransfCache = pFolderCache;
    fPrivateData = FsBasicFactory.newNodeFromCanonicalFile(pFolderData.getCanonicalFile());
    fFolderGeneration = pFolderGeneration;
    // This must come before xInitSystemSpaces, whose root.ss.xml type reads these overlays.
    fListSsOverlays = pListSsOverlays;
    xInitSystemSpaces(pSystemFS, pSystemSpaces, true);
    // Charge la hiérarchie des fichiers
    xLoadAllItems("/~system");
    // pSystemSpaces must not be null, since size() is called here and in xInitSystemSpaces. For
    // example, "~lib" is loaded at "/~lib", while "docs" is mounted but not preloaded.
    for (int i = 0; i < pSystemSpaces.size(); i++) {
      HSystemSpaceDef def = (HSystemSpaceDef) pSystemSpaces.get(i);
      if (xIsSystemSpaceContainSs(def)) {
        String ssPath = "/" + def.getSpace();
        xLoadAllItems(ssPath);
      }
    }
    // The refresh follows the loads, and the overlays are locked only after it.
    SrcFeatureRefresh.refresh(fSubSrcNode);
    fSrcServerMultiSources.setOverlaysLocked(true);
    fSearchExecutors.add(new SearchExecutorItem(this));
    fSearchExecutors.add(new SearchExecutorWsp(this));
  }

  @Override
  protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pDef) {
    // Every def is mounted, including one with an empty name at the root "".
    return true;  // dans ce mode les systemSpaces sont aussi dans le workspace
  }
  
  protected boolean xIsSystemSpaceContainSs(HSystemSpaceDef pDef) {
    return pDef.getSpace().startsWith("~");
  }
}
