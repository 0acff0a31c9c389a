/*
 * Initializes a standalone master workspace in one call after construction. It creates a fresh
 * space tree, an empty item-type list and a system-space holder, stores the given folders and
 * overlays, then sets up system spaces from pSsDefs.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.sourcerel.ServerMultiSources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HWspStandAlone extends HWspMaster {
  
   public HWspStandAlone (HRepositoryFsBase pRepository, String pCode) {
      super(pRepository, pCode);
   }
   
   /** Root Source, if a source repository, could not be the workspace Root Source, potentially different (associated editing items). */
   protected final void wInitStandAlone(IHSource pSourceRoot, IHSource pRootSs, IHSource pFolderGeneration, List pSsDefs, File pTransfCache, File pFolderPrivate, List pListSsOverlays) throws Exception {      
      this.fSpaces = new XSpace(null, fCheckUpdateItems);
      // Starts empty here, whereas HWspSlave reuses its master's list.
      this.fItemTypes = new ArrayList();
      
      this.fSystemSpaces = new ServerMultiSources();
      this.fTransfCache = pTransfCache;      
      this.fPrivateData = pFolderPrivate;
      this.fFolderGeneration = pFolderGeneration;
      this.fSourceRoot = pSourceRoot.hFindRootSource(null);
      this.fListSsOverlays = pListSsOverlays; 
      
      // Runs last, after every field above is assigned.
      xInitSystemSpaces(pRootSs, pSsDefs);
   }
   
   /**
    * Accepts every definition, unlike HWspSlave, which skips spaces whose name starts with '~'.
    */
   protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pSystemSpaceDef) { return true; }
   
}
