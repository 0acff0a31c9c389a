/*
 * Base for items in a files module: subclasses set the item definition and item type, and every
 * getter here reads from them. Removal goes through the workspace and returns an HTTP status code.
 * Copy and move hand off to an HFileItemUnknown built on the same workspace, path, space and code.
 * xFindModuleFiles probes the item type for a space and code and returns the files module
 * registered under a given code. Equality and hashing both use the path, ignoring case.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.service.viewfiles.HFileItemUnknown;
import com.velvevo.m.bdp.service.viewfiles.IHFile;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.Date;

import javax.servlet.http.HttpServletResponse;

/**
 * Classe de base des items gérés par un {@link IHModuleFiles}.
 */
public abstract class HFileItem implements IHFile {

  public static HTrace sTrace = HTraceMgr.hRegister(HFileItem.class.getName(), "Trace le traitement d'un item dans le module 'files'.");

  /**
   * Null until a subclass constructor sets it; every getter below dereferences it, so it must be
   * set before any call.
   */
  protected HItemDefVers fItemDef = null;
  protected IHItemType fItemType = null;

  public IHItemDefVers hGetItemDefVers() {
    return fItemDef;
  }

  public IHItemType hGetItemType() {
    return fItemType;
  }

  // Ressources

  public int hGetLevelErrors() throws Exception {
    return fItemDef.fStatus;
  }

  public String hGetVersion() throws Exception {
    return fItemDef.fVersion;
  }

  public Date hGetModifDate() throws Exception {
    return fItemDef.fModifDt;
  }

  // ----- Modification des ressources existantes

  public int hRemove(WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    int vResult = 0;
    try {
      // The workspace reports true, which gives 204, or false, which gives 409. A
      // WNotAllowedException gives 401, and any other exception propagates.
      if (fItemType.hGetWorkspace().hRemoveItem(fItemDef.fSpace, fItemDef.fCode, 0, null)) {
        vResult = HttpServletResponse.SC_NO_CONTENT;
      } else {
        vResult = HttpServletResponse.SC_CONFLICT;
      }
    } catch (WNotAllowedException e) {
      vResult = HttpServletResponse.SC_UNAUTHORIZED;
    }
    return vResult;
  }

  public abstract IHModuleFiles hGetModuleFiles() throws Exception;

  // ----- Copie / déplacement : délégués à un HFileItemUnknown sur le même emplacement

  public int hCopyFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    // A new delegate is built on each call, so it sees the current path and code of this item.
    HFileItemUnknown vFileUnknown = new HFileItemUnknown(fItemType.hGetWorkspace(), this.hGetPath(), fItemDef.fSpace, fItemDef.fCode);
    return vFileUnknown.hCopyFrom(pFile, pChildErrors, pDialog, pRenamingPlan);
  }

  public int hMoveFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    HFileItemUnknown vFileUnknown = new HFileItemUnknown(fItemType.hGetWorkspace(), this.hGetPath(), fItemDef.fSpace, fItemDef.fCode);
    return vFileUnknown.hMoveFrom(pFile, pChildErrors, pDialog, pRenamingPlan);
  }

  /**
   * Enregistre l'item à partir du flux donné.
   * 
   * @return le code de statut HTTP du résultat
   */
  public abstract int xWriteItem(HStreamHandler pStream, IHDialog pDialog) throws Exception;

  /**
   * Returns null when the probe finds no item type. The cast fails if the module under that code
   * is not an IHModuleFiles.
   */
  public IHModuleFiles xFindModuleFiles(IHWorkspace pWsp, String pSpace, String pCode, HStreamHandler pStream, String pCodeModuleFiles) throws Exception {
    IHModuleFiles vResult = null;
    IHItemType vItemType = HTreatIdentif.xFindItemType(pWsp, pSpace, pCode, pStream);
    if (vItemType != null) {
      vResult = (IHModuleFiles) vItemType.hGetModule(pCodeModuleFiles);
    }
    return vResult;
  }

  @Override
  public boolean equals(Object pObj) {
    try {
      // Case-insensitive, so "/W/s/Doc" equals "/w/S/doc" across any IHFile implementations. An
      // exception from either path yields false.
      boolean vResult = pObj instanceof IHFile && ((IHFile) pObj).hGetPath().equalsIgnoreCase(this.hGetPath());
      return vResult;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public int hashCode() {
    try {
      // Hash of the path computed per code point ignoring case, consistent with equals.
      String vPath = this.hGetPath();
      int vHash = 0;
      if (vPath != null) {
        for (int i = 0; i < vPath.length(); ) {
          int vCp = vPath.codePointAt(i);
          // Folding each code point up then down maps 'A' and 'a' to the same value, so paths
          // equal under equals hash alike.
          vHash = 31 * vHash + Character.toLowerCase(Character.toUpperCase(vCp));
          i += Character.charCount(vCp);
        }
      }
      return vHash;
    } catch (Exception e) {
      // Falls back to 0 when the path cannot be read, just as equals falls back to false.
      return 0;
    }
  }

  public String hGetUriRes() {
    return null;
  }

  public String hGetName() throws Exception {
    // The code is also the last segment of the path that subclasses build.
    return this.fItemDef.fCode;
  }

}
