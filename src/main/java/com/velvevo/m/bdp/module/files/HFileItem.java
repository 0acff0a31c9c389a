/*
 * Base for the file-view entries of one item version, extended here by the mono, multi and dynamic
 * variants. Subclasses fill fItemDef and fItemType in their constructors. The getters read status,
 * version and modification date straight from that definition, removal goes through its workspace,
 * and copy or move is handed to a generic unknown-file entry built for the same path. Identity is
 * the path compared without case, and xFindModuleFiles lets subclasses locate the files module
 * that should receive a write.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.context.IContextBdp;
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

public abstract class HFileItem  implements IHFile {
  
  public static HTrace sTrace = HTraceMgr.hRegister(HFileItem.class.getName(), "Trace le traitement d'un item dans le module 'files'.");
  
  protected HItemDefVers fItemDef = null;
  protected IHItemType fItemType = null;
  
  public HFileItem() {
  }

  public IHItemDefVers hGetItemDefVers() {
    return fItemDef;
  }

  public IHItemType hGetItemType() {
    return fItemType;
  }
  
  @Override
  public int hGetLevelErrors() throws Exception {
    // The definition's status field serves as the error level.
    return fItemDef.fStatus;
  }
  
  @Override
  public String hGetVersion() throws Exception {
    return fItemDef.fVersion;
  }
  
  @Override
  public Date hGetModifDate() throws Exception {
    return fItemDef.fModifDt;
  }
  
  /**
   * Maps the workspace removal result to an HTTP status: 204 when it reports success, 409 when it
   * refuses, and 401 when removal is not allowed. The client id comes from the dialog's context,
   * which must be an IContextBdp.
   */
  public int hRemove(WResultatCopyMoveDel pRapportSuppression, IHDialog pIntervenant) throws Exception {
    int errorCode = 0;
    try {
      if (fItemDef.hGetWorkspace().hRemoveItem(this.fItemDef.hGetSpace(), this.fItemDef.hGetCode(), null, ((IContextBdp)pIntervenant.hGetContext()).getClientId())) {
        errorCode = HttpServletResponse.SC_NO_CONTENT;
      } else {
        errorCode = HttpServletResponse.SC_CONFLICT;
      }
    } catch (WNotAllowedException e) {
      errorCode = HttpServletResponse.SC_UNAUTHORIZED;
    }
    return errorCode;
  }
  
  public abstract IHModuleFiles hGetModuleFiles() throws Exception;
  
  @Override
  public int hCopyFrom(IHFile pResCopied, WResultatCopyMoveDel pRapportCopie, IHDialog pIntervenant, IHRenamingPlan pRenamingPlan) throws Exception {
    // The unknown-file entry is built from the same workspace, path, space and code, so the copy
    // runs as if on a generic file at this location.
    return new HFileItemUnknown(fItemDef.hGetWorkspace(), this.hGetPath(), this.fItemDef.hGetSpace(), this.fItemDef.hGetCode()).hCopyFrom( pResCopied, pRapportCopie, pIntervenant, pRenamingPlan);
  }

  @Override
  public int hMoveFrom(IHFile pResCopied, WResultatCopyMoveDel pRapportCopie, IHDialog pIntervenant, IHRenamingPlan pRenamingPlan) throws Exception {
    return new HFileItemUnknown(fItemDef.hGetWorkspace(), this.hGetPath(), this.fItemDef.hGetSpace(), this.fItemDef.hGetCode()).hMoveFrom( pResCopied, pRapportCopie, pIntervenant, pRenamingPlan);
  }
  
  /**
   * Enregistre un flux dans le repository. 
   * @param pStreamHandler Le flux à enregistrer.
   * @return le code de retour espéré.
   */
  public abstract int xWriteItem(HStreamHandler pStreamHandler, IHDialog pIntervenant) throws Exception;
  
  /**
   * Recherche le {@link IHModuleFiles}.
   * Si l'item n'est pas du type filesaccess, on recherche le 1er module filesaccess du meme CODE
   */
  public IHModuleFiles xFindModuleFiles(IHWorkspace pWorkspace, String pSpace, String pCode, HStreamHandler pStreamhandler, String pCodeModule) throws Exception {
    IHModuleFiles moduleFiles = null;
    // The item type is identified from the workspace, the URI built from space and code, and the
    // stream handler, which may be null. If no type is found the result is null; otherwise it is
    // the module registered under pCodeModule, cast to IHModuleFiles.
    IHItemType itemType = HTreatIdentif.findItemType(pWorkspace, HQCode.hGetUri(pSpace, pCode), null, pStreamhandler);
    if (itemType != null) {
      moduleFiles = (IHModuleFiles) itemType.hGetModule(pCodeModule);
    }
    return moduleFiles;
  }
  
  @Override
  public boolean equals(Object obj) {
    try {
      // Any IHFile with the same path, ignoring case, is equal; an exception while reading a path
      // counts as not equal.
      return (obj instanceof IHFile ? ((IHFile) obj).hGetPath().equalsIgnoreCase(hGetPath()) : false);
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public int hashCode() {
    try {
      // Hash of the path computed per code point ignoring case, consistent with equals.
      String vPath = hGetPath();
      // Example: '/W/s/A' and '/w/S/a' fold to the same code points and get the same hash; a null
      // path or a failing path lookup gives 0.
      int vHash = 0;
      if (vPath != null) {
        for (int i = 0; i < vPath.length(); ) {
          int vCp = vPath.codePointAt(i);
          vHash = 31 * vHash + Character.toLowerCase(Character.toUpperCase(vCp));
          i += Character.charCount(vCp);
        }
      }
      return vHash;
    } catch (Exception e) {
      return 0;
    }
  }
  
  /**
   * Retourne le CODE de l'item.
   */
  @Override
  public String hGetName() throws Exception {
    return this.fItemDef.hGetCode();
  }
  
  @Override
  public String hGetUriRes() {
    return null;
  }
  
}
