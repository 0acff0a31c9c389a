package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.IHReqItemPointer;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.files.HFileItem;
import com.velvevo.m.bdp.module.files.HFileItemMono;
import com.velvevo.m.bdp.module.files.IHModuleFiles;
import com.velvevo.m.bdp.module.rename.HRenamingPlanItem;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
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
 * Représente un file vers un item n'étant pas encore identifié, c'est-à-dire que les espaceS/space ne sont pas encore associés à un type d'item.
 */
public class HFileItemUnknown extends HFileItem {

  /**
   * Le workspace.
   */
  protected IHWorkspace fWsp = null;

  /**
   * L'URI du file.
   */
  protected String fUri = null;

  /**
   * L'espace de noms.
   */
  protected String fSpace = null;
  /**
   * Le code.
   */
  protected String fCode = null;

  /**
   * Créateur d'une représentation de file vers un objet (item ou assimilé) qui n'existe pas (ou plus), En général, il s'agit de l'objet que l'on va
   * vouloir créer avec un PUT, donc l'objet n'est pas encore connu du système
   * 
   * @param pWsp Le facet de l'objet
   * @param pUri L'URI du file
   * @param pSpace Le nom de l'espace de l'item
   * @param pCode Le code de l'item
   */
  public HFileItemUnknown(IHWorkspace pWsp, final String pUri, final String pSpace, final String pCode) {
    fWsp = pWsp;
    fUri = pUri;
    fSpace = pSpace;
    fCode = pCode;
  }

  /**
   * Cet objet représente un item(fictif, non encore créé), pour lequel on ne connait pas son espaceS/space donc son type...
   */
  @Override
  public final IHWorkspace hGetWorkspace() throws Exception {
    return fWsp;
  }

  /**
   * Toujours connu
   */
  @Override
  public final String hGetSpace() throws Exception {
    return fSpace;
  }

  /**
   * Toujours connu
   */
  @Override
  public final String hGetCode() throws Exception {
    return fCode;
  }

  /**
   * Indique status introuvable
   */
  @Override
  public final int hGetStatus() throws Exception {
    // -1 marks the item as not found. The copy code here only acts on sources with status 1 or 2.
    return -1;
  }

  /**
   * Retourne l'uri passée à la création
   */
  @Override
  public final String hGetPath() throws Exception {
    return fUri;
  }

  /**
   * Retourne null, pas de date de modif
   */
  @Override
  public final Date hGetModifDate() throws Exception {
    return null;
  }

  /**
   * Retourne 0
   */
  @Override
  public final long hGetContentLength() throws Exception {
    return 0;
  }

  /**
   * Retourne null (introuvable)
   */
  @Override
  public final IHStream hReadStream(final IHDialog pDialog) throws Exception {
    return null;
  }

  /**
   * Retourne null (introuvable)
   */
  @Override
  public final List hFindChilds(final IHDialog pDialog) throws Exception {
    return null;
  }

  /**
   * Cas où l'item n'existe pas donc on doit en créer un. Pour ce faire, on va utiliser le primoLogic du ModFiles + Le fileItem spécifiquement créé à cet effet.
   */
  @Override
  public final int hWriteStream(final InputStream pStream, final IHDialog pDialog) throws Exception {
    int vResult = 403;
    // A null stream stays null. The handler is closed and its cache purged in the finally, also on
    // the early 403 return and on 401.
    HStreamHandler vStream = pStream != null ? new HStreamHandler(pStream) : null;
    try {
      // The dialog must be an HSDialog whose service is a WServiceViewFiles, or the casts throw
      // ClassCastException. The module is picked from the workspace, space, code, content stream
      // and the service's module code. A null result means no module takes this item, and the
      // answer is 403.
      IHModuleFiles vModuleFileOk = xFindModuleFiles(hGetWorkspace(), hGetSpace(), hGetCode(), vStream, ((WServiceViewFiles)((HSDialog)pDialog).hGetService()).hGetCodeModule().hGetValue(pDialog, ((HSDialog)pDialog).hGetService(), null));
      if (vModuleFileOk == null) { return 403;}
      // The write goes through the destination the module builds, never through this object, whose
      // own xWriteItem always throws.
      HFileItem vFileDest = vModuleFileOk.hCreateFileFromUrl(hGetSpace(), hGetCode());
      vResult = vFileDest.xWriteItem(vStream, pDialog);
    } catch (WNotAllowedException e) {
      // A refused write is answered with 401 instead of an exception.
      return vResult = 401;
    } finally {
      if (vStream != null) vStream.hCloseAndPurgeCache();
    }
    return vResult;
  }

  /**
   * Retourne 403
   */
  @Override
  public final int hRemove(final WResultatCopyMoveDel pChildErrors, final IHDialog pDialog) throws Exception {
    return 403;
  }

  /**
   * Si la source est un item -> on transforme l'item en vérsion. Sinon, on lit le contenu du file et on l'écrit...
   */
  @Override
  public int hCopyFrom(final IHFile pFileSrc, final WResultatCopyMoveDel pChildErrors, final IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    int vResult = 403;
    int vStatusSrc = pFileSrc.hGetStatus();
    // Status 2 is a folder source (the root reports 2 as a folder), and status 1 is read as
    // content. Any other status leaves 403.
    if (vStatusSrc == 2) {
      // A folder source has no content, so no stream is given for choosing the module.
      IHModuleFiles vModuleFileOk = xFindModuleFiles(hGetWorkspace(), hGetSpace(), hGetCode(), null, ((WServiceViewFiles)((HSDialog)pDialog).hGetService()).hGetCodeModule().hGetValue(pDialog, ((HSDialog)pDialog).hGetService(), null));
      if (vModuleFileOk == null) { return 403;}
      HFileItem vFileDest = vModuleFileOk.hCreateFileFromUrl(hGetSpace(), hGetCode());
      // A mono destination cannot receive a folder source.
      if (vFileDest instanceof HFileItemMono) { return 403; }
      // When the source has the same workspace instance (a reference comparison), the item is
      // copied as a version by the save module, with no content rewriting. Otherwise an empty item
      // is created and its child resources are copied one by one.
      if ((pFileSrc instanceof HFileItem) && (((HFileItem)pFileSrc).hGetItemType().hGetWorkspace() == fWsp)) { //Copie de version
        IWUser vActeur = pDialog.hGetUser();
        vFileDest.hGetItemType().hGetModuleSave().hCopyItem(vFileDest.hGetItemDefVers(), ((HFileItem)pFileSrc).hGetItemDefVers(), vActeur != null ? vActeur.hGetAccount() : null);
        vResult = 204;
      } else {
        vResult = vFileDest.xWriteItem(null, pDialog);
        if (vResult == 204) {
          xCopyChildRes (pFileSrc, vFileDest, "/", pChildErrors, pDialog);
          vResult = 204;
        }
      }
    } else if (vStatusSrc == 1) {
      if (pFileSrc instanceof HFileItem){
        HFileItem vSrc = (HFileItem)pFileSrc;
        InputStream vInputStream=null;
        InputStream vInputStreamOrig = null;
        try {
          IHModuleRename vModRename = vSrc.hGetModuleFiles().hGetModuleRename();
          if (vModRename != null) {
            // With a rename module, the source content is rewritten so its references to the old
            // space and code follow fSpace and fCode. A default plan is built when the caller gave
            // none.
            vInputStreamOrig = vSrc.hReadStream(pDialog).hGetInputStream(true);
            if (pRenamingPlan==null) pRenamingPlan = new HRenamingPlanItem (vSrc.hGetItemDefVers().hGetSpace(), vSrc.hGetItemDefVers().hGetCode(), fSpace, fCode);
            vInputStream = vModRename.hRename (pRenamingPlan, vSrc.hGetItemDefVers().hGetSpace(), vSrc.hGetItemDefVers().hGetCode(), vInputStreamOrig).hGetInputStream(true);
          }
          if (vInputStream != null) {
            try {
              vResult = hWriteStream(vInputStream, pDialog);
            } catch (Exception e) {
              // If writing the renamed content fails, the stream is closed and cleared, so the
              // fallback below writes the raw source content instead.
              try {vInputStream.close();} catch(Exception ee){}
              vInputStream = null;
            }
          }
        } finally {
          if (vInputStreamOrig != null) try {vInputStreamOrig.close();} catch(Exception e){}
          if (vInputStream != null) try {vInputStream.close();} catch(Exception e){}
        }
        if (vInputStream == null){
          vInputStream = pFileSrc.hReadStream(pDialog).hGetInputStream(true);
          try {
            vResult = hWriteStream(vInputStream, pDialog);
          } finally {
            vInputStream.close();
          }
        }
      } else {
        
        // Other sources are written unchanged, with no rename rewriting.
        vResult = hWriteStream(pFileSrc.hReadStream(pDialog).hGetInputStream(true), pDialog);
      }      
    }
    return vResult;
  }
  
  /**
   * Copie les ressources du fichier source dans le fichier destination
   * @param pSrc Le fichier source
   * @param pFileDest Le fichier destination
   * @param pUriResDest Le chemin de la ressource à copier
   * @param pChildErrors Les éventuels erreurs envoyées par la copie
   * @param pDialog Le dialog contenant l'utilisateur
   * @throws Exception
   */
  public void xCopyChildRes (IHFile pSrc, HFileItem pFileDest, String pUriResDest, final WResultatCopyMoveDel pChildErrors, final IHDialog pDialog) throws Exception {
    List vChilds = pSrc.hFindChilds(pDialog);
    for (int i = 0; i < vChilds.size(); i++) {
      IHFile vChildSrc = (IHFile) vChilds.get(i);
      String vName = vChildSrc.hGetName();
      if (vChildSrc.hGetStatus() == 2) {
        // A folder gets a trailing slash and is saved with no stream before recursing, so paths
        // grow as "/" then "/img/" then "/img/a.png".
        String vNewUriRes = new StringBuffer().append(pUriResDest).append(vName).append("/").toString();
        IWUser vActeur = pDialog.hGetUser();
        pFileDest.hGetModuleFiles().hGetModuleSave().hSaveItem(pFileDest.hGetItemDefVers(), vNewUriRes, 0, null, vActeur != null ? vActeur.hGetAccount() : null, null);
        xCopyChildRes(vChildSrc, pFileDest, vNewUriRes, pChildErrors, pDialog);
      } else {
        String vNewUriRes = pUriResDest.concat(vName);
        IHStream vStream = vChildSrc.hReadStream(pDialog);
        // A child without a content stream is not copied.
        if (vStream != null) {
          HStreamHandler vStreamHandler = new HStreamHandler(vStream.hGetInputStream (true));
          try {
            IWUser vActeur = pDialog.hGetUser();
            pFileDest.hGetModuleFiles().hGetModuleSave().hSaveItem(pFileDest.hGetItemDefVers(), vNewUriRes, 0, vStreamHandler, vActeur != null ? vActeur.hGetAccount() : null, null);
          } finally {
            vStreamHandler.hCloseAndPurgeCache();
          }
        }
      }
    }
  }

  /**
   * On fait une copie ; si la source est un item, on recalcule les items qui le pointent. Puis on efface le file source.
   */
  @Override
  public int hMoveFrom(final IHFile pFileSrc, final WResultatCopyMoveDel pChildErrors, final IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    int vResult = 403;
    vResult = hCopyFrom(pFileSrc, pChildErrors, pDialog, pRenamingPlan);
    // The source is changed only when the copy fully succeeded: 204 and no child errors. Otherwise
    // the copy result is returned and the source is left as it was.
    if ((vResult == 204) && (pChildErrors.hCountResponses() == 0)) {
      if ((pFileSrc instanceof HFileItem)) {
        HFileItem vSrc = (HFileItem)pFileSrc;
        List vPointers = new ArrayList();
        IHReqItemPointer vReqParents = (IHReqItemPointer)fWsp.hGetRepository().hCreateReqItem(IHReqItemPointer.class);
        if (vReqParents != null) {
          vReqParents.hSetValues(1, vSrc.hGetItemDefVers().hGetSpace(), vSrc.hGetItemDefVers().hGetCode());
          // Both queries append to the same list, so vPointers holds the results of mode 1 and
          // mode 2 for the source space and code.
          fWsp.hListItemDefs(vPointers, vReqParents, null);
          vReqParents.hSetValues(2, vSrc.hGetItemDefVers().hGetSpace(), vSrc.hGetItemDefVers().hGetCode());
          fWsp.hListItemDefs(vPointers, vReqParents, null);
          if (pRenamingPlan==null) pRenamingPlan = new HRenamingPlanItem (vSrc.hGetItemDefVers().hGetSpace(), vSrc.hGetItemDefVers().hGetCode(), fSpace, fCode);
          for (int i = 0; i < vPointers.size(); i++) {
            InputStream vStreamSrc = null;
            HStreamHandler vStream = null;
            try {
              HItemDef vItemDef = (HItemDef) vPointers.get(i);
              // Pointing items whose type is not known in this workspace are skipped.
              IHItemType vItemType = fWsp.hGetItemType(vItemDef.fIdSs);
              if (vItemType == null) continue;
              IHModuleRename vModuleRename = vItemType.hGetModuleRename();
              vStreamSrc = fWsp.hGetRepository().hGetContentAccess().hReadStream(vItemDef.fId, vItemType.hGetContentFormat(), null, null, null);
              IHStream vRenamedStream = vModuleRename.hRename(pRenamingPlan, vItemDef.fSpace, vItemDef.fCode, vStreamSrc);
              vStream = new HStreamHandler(vRenamedStream.hGetInputStream(true));
              IWUser vActeur = pDialog.hGetUser();
              vItemType.hGetModuleSave().hSaveItem(vItemDef, null, 0, vStream, vActeur != null ? vActeur.hGetAccount() : null, null);
             } catch (Exception e){
              HLogMgr.hPublishException(e, "Echec au recalcul du contenu d'un item pointeur d'un item renommé.");
            } finally {
              if (vStreamSrc != null) try {vStreamSrc.close();} catch(Exception e){}
              if (vStream != null) vStream.hCloseAndPurgeCache();
            }
          }
        }        
      }
      // The move answers with the result of removing the source, not with the copy result.
      vResult = pFileSrc.hRemove(pChildErrors, pDialog);
    }
    return vResult;
  }
  
  /**
   * This always throws: with no identified item type there is nothing to write into, and
   * hWriteStream writes through a destination from the module files instead.
   */
  public final int xWriteItem(final HStreamHandler pStream, final IHDialog pDialog) throws Exception {
    throw HLogMgr.hNewException("Impossible d'envoyer un flux dans un file non identifié.");
  }

  @Override
  public int hGetLevelErrors() throws Exception {
    return 1;
  }

  @Override
  public String hGetVersion() throws Exception {
    return null;
  }

  @Override
  public IHModuleFiles hGetModuleFiles() throws Exception {
    return null;
  }

  @Override
  public boolean equals(final Object pObj) {
    try {
      // Paths are compared ignoring case, and an exception while reading a path counts as unequal.
      return ((pObj instanceof IHFile) && ((IHFile) pObj).hGetPath().equalsIgnoreCase(hGetPath()));
    } catch (Exception e) {
      return false;
    }
   }

  @Override
  public String hGetName() throws Exception {
    // The name is the item code.
    return fCode;
  }

  @Override
  public int hChangeCasse(final String pNewName, final WResultatCopyMoveDel pChildErrors, final IHDialog pDialog) throws Exception {
    // 409: a case change of the name cannot apply to an item that does not exist yet.
    return 409;
  }

}
