/*
 * Sets up a workspace that depends on a master workspace. After construction, wInitSlave takes its
 * item types from the master, records the root source and the generation, cache and private
 * folders, and registers the system spaces that xIsSystemSpaceInWsp accepts. Each accepted
 * definition is wrapped in a source front end and added as a system space root of a fresh XSpace.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.sourcerel.WSourceRelFrontEnd;
import com.velvevo.s.co.sourcerel.WSourceRelFrontEndWithRights;

import java.io.File;
import java.util.List;

public class HWspSlave extends HWorkspaceFs {

   /**
    * Set only by wInitSlave, and null until then.
    */
   protected HWspMaster fWspMatser = null;

   public HWspSlave(HRepositoryFsBase pRepository, String pCode) {
      super(pRepository, pCode);
   }

   /**
    * Must be executed after constructor. Root Source, if a source repository, could not be the workspace Root Source, potentially different (associated
    * editing items).
    */
   protected final void wInitSlave(HWspMaster pWspMaster, IHSource pSourceRoot, IHSource pFolderGeneration, File pTransfCache, File pFolderPrivate,
         List pSystemSpaces) throws Exception {
      this.fSpaces = new XSpace(null, this.fCheckUpdateItems);
      this.fWspMatser = pWspMaster;
      this.fSourceRoot = pSourceRoot.hFindRootSource(null);
      this.fTransfCache = pTransfCache;
      this.fPrivateData = pFolderPrivate;
      this.fFolderGeneration = pFolderGeneration;
      // The master's list object itself is assigned, so the item types are shared with the master,
      // not copied.
      this.fItemTypes = pWspMaster.fItemTypes;

      // System//
      if (pSystemSpaces != null) for (int j = 0; j < pSystemSpaces.size(); j++) {
         HSystemSpaceDef vSystemSpaceDef = (HSystemSpaceDef) pSystemSpaces.get(j);
         if (xIsSystemSpaceInWsp(vSystemSpaceDef)) {
            // Read-only definitions get a front end built with a fixed rights value, and writable
            // ones get a plain front end.
            WSourceRelFrontEnd vSourceRel = vSystemSpaceDef.isReadOnly() ? new WSourceRelFrontEndWithRights(vSystemSpaceDef.hGetSource(), "",
                  131) : new WSourceRelFrontEnd(vSystemSpaceDef.hGetSource(), "");
            this.fSpaces.hGetOrCreateSpaceSystemRoot(vSourceRel.wInit(null, null), vSystemSpaceDef.hGetSpace(), 0, vSystemSpaceDef
                  .isCheckUpdatesNeeded(), vSystemSpaceDef.isReadOnly());
         }
      }
   }

   protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pSystemSpaceDef) {
      // Definitions whose space name starts with '~' are left out of slave workspaces.
      return !pSystemSpaceDef.hGetSpace().startsWith("~");
   }

}
