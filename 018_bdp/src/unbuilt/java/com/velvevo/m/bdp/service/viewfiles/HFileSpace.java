/*
 * Presents a dotted workspace space as a folder in a file view, with a slash path made from the
 * workspace code and the space segments. Whether the space exists is looked up once and cached in
 * fStatus, and creating, removing or copying through this object updates that cache. Children mix
 * subspaces, wrapped as HFileSpace, with items that the item type's files module turns into files.
 * Copy creates the target space and then copies each child into it recursively. Move copies,
 * recomputes items that point into or out of the old space, and removes the source only if nothing
 * failed. Results are HTTP-like codes: 204, 401, 403 or 409.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.item.IHReqItemBySpace;
import com.velvevo.m.bdp.item.IHReqItemPointer;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.files.IHModuleFiles;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSpace;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.HResponseCopyMoveDel;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Un espace
 */
public class HFileSpace implements IHFile {

  /**
   * Workspace that owns the space; every existence check, declaration, removal and listing goes
   * through it.
   */
  protected IHWorkspace   fWsp            = null;
  /**
   * Dotted space code such as "a.b", relative to the workspace.
   */
  protected String        fSpace          = null;
  /**
   * Path cache, filled on the first call to hGetPath.
   */
  protected String        fUri            = null;
  // -99 = non chargé, 2 = existe, -1 = inexistant
  protected int           fStatus         = -99;


  /**
   * pStatus may be -99 to defer the lookup, 2 when the caller already knows the space exists
   * (hFindChilds), or -1 for copy targets, which makes hWriteStream declare them.
   */
  public HFileSpace(IHWorkspace pWsp, String pSpace, int pStatus) {
    fWsp = pWsp;
    fSpace = pSpace;
    fStatus = pStatus;
  }

  //------------------------------------------------------
  public int hGetStatus() throws Exception {
    // The lookup runs only while the status is unknown; after that the cached value is returned
    // even if the workspace changes, until this object itself sets it again.
    if (fStatus == -99) {
      if (fWsp.hIsSpaceDeclared(fSpace, null)) fStatus = 2;
      else fStatus = -1;
    }
    return fStatus;
  }

  // ------------------------------------------------------
  public String hGetPath() throws Exception {
    // Dots become slashes under the workspace code, e.g. workspace "W" and space "a.b" give
    // "/W/a/b".
    if (fUri == null) fUri = "/" + fWsp.hGetCodeWorkspace() + "/" + fSpace.replace('.', '/');
    return fUri;
  }

  // ------------------------------------------------------
  public Date hGetModifDate() throws Exception {
    // A space has no date, length or content of its own, so these accessors return empty values.
    return null;
  }


  // ------------------------------------------------------
  public long hGetContentLength() throws Exception {
    return 0;
  }

  // ------------------------------------------------------
  public IHStream hReadStream(IHDialog pDialog) throws Exception {
    return null;
  }

  // ------------------------------------------------------
  public List hFindChilds(IHDialog pDialog) throws Exception {
    // A single list is reused: it first receives the subspace codes, then the items are appended
    // after them.
    List vList = new ArrayList();
    // D'abord, ajouter les espaces
    fWsp.hListSpaces(vList, fSpace, null);
    for (int i = 0; i < vList.size(); i++) {
      String vSpace = (String) vList.get(i);
      // Each code is replaced in place by a space node already marked as existing, so no second
      // lookup is needed.
      vList.set(i, new HFileSpace(fWsp, vSpace, 2));
    }
    IHReqItemBySpace vReq = (IHReqItemBySpace) fWsp.hGetRepository().hCreateReqItem(IHReqItemBySpace.class);
    vReq.hSetValues(fSpace, false);
    // The returned count is the number of entries appended, so the items are the last vNb elements
    // of the list.
    int vNb = fWsp.hListItemDefVersRes(vList, vReq, null);
    // Puis, ajouter les items
    String vCodeModule = ((WServiceViewFiles) ((HSDialog) pDialog).hGetService()).hGetCodeModule().hGetValue(pDialog, ((HSDialog) pDialog).hGetService(), null);
    IHItemType vItemType = null;
    IHModuleFiles vMgrFile = null;
    // i moves forward only after a replacement; a removal shifts the next element into slot i.
    // Items whose type lookup fails, whose module is null, or whose module is not a files module
    // are dropped.
    int i = vList.size() - vNb;
    while (i < vList.size()) {
      HItemDefVersRes vItem = (HItemDefVersRes) vList.get(i);
      try {
        vItemType = fWsp.hGetItemType(vItem.fIdSs);
        vMgrFile = (IHModuleFiles) vItemType.hGetModule(vCodeModule);
      } catch (Exception e) {
        vMgrFile = null;
      }
      if (vMgrFile != null) {
        vList.set(i, vMgrFile.hCreateFileFromServer(vItem, null));
        ++i;
      } else vList.remove(i);
    }
    return vList;
  }

  // ------------------------------------------------------
  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    // 204 is also returned when the space already exists, and then nothing is changed.
    int vResult = 204;
    if (hGetStatus() != 2) {
      if (pStream == null) { // Opération = create empty
        // Check la présence d'un parent
        int vOffs = fSpace.lastIndexOf('.');
        if (vOffs > 0) {
          String vSpace = fSpace.substring(0, vOffs);
          while (!fWsp.hIsSpaceDeclared(vSpace, null)) {
            fWsp.hDeclareSpace(vSpace, null);
            vOffs = vSpace.lastIndexOf('.');
            if (vOffs <= 0) break;
            vSpace = vSpace.substring(0, vOffs);
          }
        }
        // Autorisé ?
        try {
          // Only WNotAllowedException is turned into 401; any other failure propagates to the
          // caller.
          fWsp.hDeclareSpace(fSpace, null);
          vResult = 204;
          fStatus = 2;
        } catch (WNotAllowedException e) {
          vResult = 401;
        }
      } else { // Opération = create with content
        // Sending content onto a space is refused with 403 and creates nothing.
        vResult = 403;
      }
    }
    return vResult;
  }

  // ------------------------------------------------------
  public int hRemove(WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    // On supprime l'espace de la base (forcément récursif...)
    try {
      // A false result from the workspace gives 403 and leaves the cached status unchanged.
      if (!fWsp.hRemoveSpace(fSpace, null)) return 403;
      fStatus = -1;
      return 204;
    } catch (WNotAllowedException e) {
      return 401;
    }
  }

  // ------------------------------------------------------
  public int hCopyFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    // Si la source n'existe pas, impossible de copier
    int vStatusSrc = pFile.hGetStatus();
    // This initial value is always overwritten before it is returned.
    int vResult = 403;
    // 409 means the source does not exist.
    if (vStatusSrc != 2) return 409;
    // la destination doit être supprimé si elle existe (meme si cest un espace !)
    vResult = (hGetStatus() == 2) ? hRemove(pChildErrors, pDialog) : 204;
    // on crée l'espace
    if (vResult == 204) {
      // Créé l'espace
      vResult = hWriteStream(null, pDialog);
    }
    // Un plan de renommage doit exister
    if (pRenamingPlan == null && pFile instanceof HFileSpace) {
      // The plan maps the source space code to the target code and is passed unchanged to every
      // recursive child copy.
      pRenamingPlan = new HRenamingPlanSpace(((HFileSpace) pFile).fSpace, fSpace);
    }
    // On y colle les enfants
    if (vResult == 204) {
      // If removing the existing target or creating the space did not return 204, no child is
      // copied and that code is returned.
      List vChilds = pFile.hFindChilds(pDialog);
      for (int i = 0; i < vChilds.size(); i++) {
        IHFile vChildSrc = (IHFile) vChilds.get(i);
        IHFile vChildDst = null;
        if (vChildSrc instanceof HFileSpace) {
          String vSpaceSrc = ((HFileSpace) vChildSrc).fSpace;
          int vOffs = vSpaceSrc.lastIndexOf('.');
          // The last segment keeps its leading dot, e.g. child "x.y.z" copied into "d" becomes
          // "d.z".
          String vDstSpace = fSpace.concat(vOffs >= 0 ? vSpaceSrc.substring(vOffs) : vSpaceSrc);
          if (HQCode.hValidSpace(vDstSpace) == 0) {
            // Status -1 makes the child's own hCopyFrom declare the space instead of removing
            // anything.
            vChildDst = new HFileSpace(fWsp, vDstSpace, -1);
          } else {
            // Invalid children are reported in pChildErrors with 403 and skipped; the loop goes on
            // with the rest.
            String vDestPath = hGetPath() + "/" + vChildSrc.hGetName();
            HResponseCopyMoveDel vResp = new HResponseCopyMoveDel(vDestPath, 403);
            vResp.hSetDesc("Le nom de cet espace contient des caractères interdits.");
            pChildErrors.hAddResponse(vResp);
          }
        } else {
          // Un code contient au moins un point
          String vPathSrc = vChildSrc.hGetPath();
          // The last path segment decides the kind of child, e.g. "/W/a/doc.xml" gives "doc.xml",
          // which contains a dot and so is treated as an item code.
          int vLastSlash = vPathSrc.lastIndexOf('/');
          int vOffsPoint = vPathSrc.indexOf('.', vLastSlash+1);
          if (vOffsPoint >= 0) {
            String vDestPath = hGetPath().concat(vPathSrc.substring(vLastSlash));
            String vCode = vPathSrc.substring(vLastSlash + 1);
            if (HQCode.hValidCode(vCode) == 0) {
              vChildDst = new HFileItemUnknown(fWsp, vDestPath, fSpace, vCode);
            } else {
              HResponseCopyMoveDel vResp = new HResponseCopyMoveDel(vDestPath, 403);
              vResp.hSetDesc("Le nom de ce fichier contient des caractères interdits.");
              pChildErrors.hAddResponse(vResp);
            }
          } else if (vChildSrc.hGetStatus() == 2) {
            // A dotless segment that exists is treated as a subspace, e.g. "notes" under "d"
            // becomes "d.notes".
            String vDstSpace = fSpace + "." + vPathSrc.substring(vLastSlash+1);
            vChildDst = new HFileSpace(fWsp, vDstSpace, -1);
          } else {
            String vDestPath = hGetPath().concat(vPathSrc.substring(vLastSlash));
            HResponseCopyMoveDel vResp = new HResponseCopyMoveDel(vDestPath, 403);
            vResp.hSetDesc("Le nom de ce fichier ne contient pas de point. Il ne peut être enregistré comme un item de l'espace.");
            pChildErrors.hAddResponse(vResp);
          }
        }
        if (vChildDst != null) {
          // The child's return code is ignored; child failures reach the caller only through
          // whatever the child adds to pChildErrors.
          vChildDst.hCopyFrom(vChildSrc, pChildErrors, pDialog, pRenamingPlan);
        }
      }
    }
    return vResult;
  }

  // ------------------------------------------------------
  public int hMoveFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    // Copy first; the source is touched only after this succeeds.
    int vResult = hCopyFrom(pFile, pChildErrors, pDialog, pRenamingPlan);
    // On a copié dans le nouvel emplacement. Maintenant, il faut recalculer les contenus qui comportent des pointeurs sortants sur
    // l'emplacement précédent ou entrants (zappant ce qui est dans l'espace renommé)
    if (vResult == 204 && pChildErrors.hCountResponses() == 0 && pFile instanceof HFileSpace) { // espace
                                                                                               // source
      if (((HFileSpace) pFile).fWsp == fWsp) { // Pas deplacer trans wsp
        // Recalculation happens only when the whole copy succeeded with no child errors, the
        // source is a space, and both spaces share the same workspace object.
        String vOldSpace = ((HFileSpace) pFile).fSpace;
        if (pRenamingPlan == null) {
          // hCopyFrom's own default plan is not visible here, since Java passes the parameter by
          // value, so an equivalent one is built again.
          pRenamingPlan = new HRenamingPlanSpace(vOldSpace, fSpace);
        }
        List vPointers = new ArrayList();
        // Il y a deux doit de query : les pointeurs sortants ayant une source dans l'espace, et les pointeurs entrants ayant une cible dans
        // l'espace.
        IHReqItemPointer vReqParents = (IHReqItemPointer) fWsp.hGetRepository().hCreateReqItem(IHReqItemPointer.class);
        // If the repository gives no pointer request, no item is recalculated and the move goes
        // straight to removal.
        if (vReqParents != null) {
          // D'abord, recherche des pointeurs sortants
          vReqParents.hSetValues(1, vOldSpace, null);
          // Both queries append to the same vPointers list, so the loop below handles outgoing and
          // incoming pointer items together.
          fWsp.hListItemDefs(vPointers, vReqParents, null);
          // Ensuite, recherche des pointeurs entrants
          vReqParents.hSetValues(2, vOldSpace, null);
          fWsp.hListItemDefs(vPointers, vReqParents, null);
          // Maintenant, les recalculer !
          for (int i = 0; i < vPointers.size(); i++) {
            InputStream vStreamSrc = null;
            HStreamHandler vStream = null;
            try {
              HItemDef vItemDef = (HItemDef) vPointers.get(i);
              // Items in the target space or below it are skipped, e.g. with target "d" both "d"
              // and "d.x" are skipped but "dx" is not.
              if (vItemDef.fSpace.startsWith(fSpace) && (fSpace.length() == vItemDef.fSpace.length() || vItemDef.fSpace.charAt(fSpace.length()) == '.')) {
                continue;
              }
              IHItemType vItemType = fWsp.hGetItemType(vItemDef.fIdSs);
              if (vItemType != null) {
                IHModuleRename vModuleRename = vItemType.hGetModuleRename();
                if (vModuleRename != null) {
                  // Renommer le stream
                  vStreamSrc = fWsp.hGetRepository().hGetContentAccess().hReadStream(vItemDef.fId, vItemType.hGetContentFormat(), null, null, null);
                  // With a rename module, the stored content is rewritten through the renaming
                  // plan before it is saved.
                  IHStream vRenamedStream = vModuleRename.hRename(pRenamingPlan, vItemDef.fSpace, vItemDef.fCode, vStreamSrc);
                  vStream = new HStreamHandler(vRenamedStream.hGetInputStream(true));
                  try {
                    IWUser vActeur = pDialog.hGetUser();
                    // The save is recorded under the dialog user's account, or none when there is
                    // no user.
                    vItemType.hGetModuleSave().hSaveItem(vItemDef, null, 0, vStream, vActeur != null ? vActeur.hGetAccount() : null, null);
                  } finally {
                    vStream.hCloseAndPurgeCache();
                  }
                } else {
                  // Without a rename module, the content is saved again unchanged so that saving
                  // can recompute it.
                  vStreamSrc = fWsp.hGetRepository().hGetContentAccess().hReadStream(vItemDef.fId, vItemType.hGetContentFormat(), null, null, null);
                  vStream = (vStreamSrc != null) ? new HStreamHandler(vStreamSrc):null;
                  try {
                    IWUser vActeur = pDialog.hGetUser();
                    vItemType.hGetModuleSave().hSaveItem(vItemDef, null, 0, vStream, vActeur != null ? vActeur.hGetAccount() : null, null);
                  } finally {
                    if (vStream != null) {
                      vStream.hCloseAndPurgeCache();
                    }
                  }
                }
              }
            } catch (Exception e) {
              // A failure is logged per item and the loop continues, so one bad item does not stop
              // the move.
              HLogMgr.hPublishException(e, "Echec au recalcul du contenu d'un item pointeur d'un item renommé.");
            } finally {
              if (vStreamSrc != null) {
                try {
                  vStreamSrc.close();
                } catch (Exception ee) {
                }
              }
              if (vStream != null) {
                vStream.hCloseAndPurgeCache();
              }
            }
          }
        }
      }
    }
    // Supprimer la source
    if (vResult == 204 && pChildErrors.hCountResponses() == 0) {
      // The source is removed only after a clean copy; otherwise it stays and the copy result is
      // returned.
      vResult = pFile.hRemove(pChildErrors, pDialog);
    }
    return vResult;
  }

  // ------------------------------------------------------
  public String hGetUriRes() {
    return null;
  }

  // ------------------------------------------------------
  public IHItemDefVers hGetItemDefVers() {
    return null;
  }

  // ------------------------------------------------------
  public int hGetLevelErrors() throws Exception {
    // Fixed value for spaces; nothing in this class changes it.
    return 1;
  }

  // ------------------------------------------------------
  public String hGetVersion() throws Exception {
    return null;
  }

  // ------------------------------------------------------
  public IHItemType hGetItemType() {
    return null;
  }

  // ------------------------------------------------------
  public String hGetSpace() throws Exception {
    return fSpace;
  }

  // ------------------------------------------------------
  public boolean equals(Object pObj) {
    try {
      // Paths are compared ignoring case with any IHFile; a failure while building a path counts
      // as not equal.
      return pObj instanceof IHFile && ((IHFile) pObj).hGetPath().equalsIgnoreCase(hGetPath());
    } catch (Exception e) {
      return false;
    }
  }

  // ------------------------------------------------------
  public String hGetName() throws Exception {
    int vOffs = fSpace.lastIndexOf('.');
    // Returns the last dotted segment, e.g. "a.b.c" gives "c"; a code without dots is returned
    // whole.
    return vOffs >= 0 ? fSpace.substring(vOffs + 1) : fSpace;
  }

  // ------------------------------------------------------
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    // Changing only the letter case of a space name is always refused with 403.
    return 403;
  }

}
