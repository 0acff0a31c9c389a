package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.HRenamingPlanItem;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.utils.stream.HBufferStream;
import com.velvevo.s.fw.utils.stream.HInputStreamEmpty;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Item mono-ressource géré par un {@link HModuleFilesMono}.<br>
 * Il n'a pas d'enfants ; son contenu est lu comme un seul fichier.
 */
public class HFileItemMono extends HFileItem {

  protected HModuleFilesMono fModuleFiles = null;
  protected String fUri = null;

  /**
   * Length reading casts fItemDef to HItemDefVersRes, so both constructors hold a definition of
   * that type.
   */
  public HFileItemMono(HItemDefVersRes pItemVers, IHItemType pType, HModuleFilesMono pItemMgr) {
    fItemDef = pItemVers;
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  public HFileItemMono(String pSpace, String pCode, IHItemType pType, HModuleFilesMono pItemMgr) {
    fItemDef = new HItemDefVersRes();
    fItemDef.fSpace = pSpace;
    fItemDef.fCode = pCode;
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  public int hGetStatus() throws Exception {
    // -1 : inexistant, 1 : fichier
    return (fItemDef.fStatus == -1 ? -1 : 1);
  }

  public String hGetPath() throws Exception {
    // /WKSCODENAME/SPACECODENAME/FICHIERNOM
    if (fUri == null) {
      // Cached on first call, so renaming through fCode does not change it. For example, "w",
      // "a.b" and "c" give "/w/a/b/c".
      fUri = "/" + fItemType.hGetWorkspace().hGetCodeWorkspace() + "/" + fItemDef.fSpace.replace('.', '/') + "/" + fItemDef.fCode;
    }
    return fUri;
  }

  public long hGetContentLength() throws Exception {
    return ((HItemDefVersRes) fItemDef).fLength;
  }

  public IHStream hReadStream(IHDialog pDialog) throws Exception {
    // Missing content becomes an empty stream, so callers always get a stream.
    InputStream vStream = fItemType.hGetRepository().hGetContentAccess().hReadStream(fItemDef.fId, fItemType.hGetContentFormat(), null, null, null);
    return vStream != null ? new HVirtualStream(vStream) : new HVirtualStream(HInputStreamEmpty.sSingleton);
  }

  public List hFindChilds(IHDialog pDialog) throws Exception {
    // Returns null, not an empty list.
    return null;
  }

  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    int vResult = HttpServletResponse.SC_FORBIDDEN;
    HStreamHandler vStream = pStream != null ? new HStreamHandler(pStream) : null;
    try {
      // On recherche quel est le module files qui prendra la responsabilité de l'item
      IHModuleFiles vModuleFileOk = xFindModuleFiles(fModuleFiles.hGetItemType().hGetWorkspace(), fItemDef.fSpace, fItemDef.fCode, vStream, fModuleFiles.hGetCodeModule());
      // The finally block closes the handler on this early return as well.
      if (vModuleFileOk == null)
        return HttpServletResponse.SC_FORBIDDEN;
      // Si le module n'est pas celui où l'on se trouve
      HFileItem vFileDest = (vModuleFileOk != fModuleFiles) ? vModuleFileOk.hCreateFileFromUrl(fItemDef.fSpace, fItemDef.fCode) : this;
      // L'enregistrement se fait dans le module sur lequel la demande a été faite ou dans un autre trouvé par sonde.
      vResult = vFileDest.xWriteItem(vStream, pDialog);
    } catch (WNotAllowedException e) {
      // Accès non autorisé
      vResult = HttpServletResponse.SC_UNAUTHORIZED;
    } finally {
      if (vStream != null)
        vStream.hCloseAndPurgeCache();
    }
    return vResult;
  }

  /**
   * Le changement de casse déclenche une nouvelle sauvegarde (ou validation) de l'item sous le nouveau nom.
   */
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    // The current content is read first, because both the module probe and the rename step work
    // from it.
    IHStream vStream = hReadStream(pDialog);
    HStreamHandler vStreamHandler = new HStreamHandler(vStream.hGetInputStream(false));
    try {
      IHModuleFiles vModuleFileOk = xFindModuleFiles(fModuleFiles.hGetItemType().hGetWorkspace(), fItemDef.fSpace, fItemDef.fCode, vStreamHandler, fModuleFiles.hGetCodeModule());
      if (vModuleFileOk == null)
        return HttpServletResponse.SC_FORBIDDEN;
      IHModuleRename vModuleRename = vModuleFileOk.hGetModuleRename();
      if (vModuleRename != null) { // Le module offre la possibilité de renommer
        // Content is copied from the handler's last input stream into a buffer, and that buffer
        // feeds the rename module.
        HBufferStream vBuf = new HBufferStream();
        HStream.hWrite(vStreamHandler.hGetLastInputStream(), vBuf);
        IHStream vRenamedStream = vModuleRename.hRename(new HRenamingPlanItem(fItemDef.fSpace, fItemDef.fCode, fItemDef.fSpace, pNewName), fItemDef.fSpace, fItemDef.fCode, vBuf.hGetInputStream(true));
        HStreamHandler vRenamedStreamHandler = new HStreamHandler(vRenamedStream.hGetInputStream(false));
        try {
          // The code must change before saving so the item is stored under the new name. fUri
          // keeps the old path.
          fItemDef.fCode = pNewName;
          IWUser vActeur = pDialog.hGetUser();
          vModuleFileOk.hGetModuleSave().hSaveItem(fItemDef, null, 0, vRenamedStreamHandler, vActeur != null ? vActeur.hGetAccount() : null, null);
        } finally {
          // The renamed handler and stream are closed even if saving fails.
          vRenamedStreamHandler.hCloseAndPurgeCache();
          vRenamedStream.hClose();
        }
      } else { // Sans module de renommage : simple validation de l'item sous le nouveau nom.
        // Without a rename module the content is not rewritten; the item is only validated under
        // the new name.
        IWUser vActeur = pDialog.hGetUser();
        fItemDef.fCode = pNewName;
        vModuleFileOk.hGetModuleSave().hValidateItem(fItemDef, vStreamHandler, vActeur != null ? vActeur.hGetAccount() : null);
      }
    } finally {
      // The original stream and its handler are released on every path, including the 403 return.
      vStream.hClose();
      vStreamHandler.hCloseAndPurgeCache();
    }
    return HttpServletResponse.SC_NO_CONTENT;
  }

  @Override
  public final IHModuleFiles hGetModuleFiles() throws Exception {
    return fModuleFiles;
  }

  public int xWriteItem(HStreamHandler pStream, IHDialog pDialog) throws Exception {
    IWUser vActeur = pDialog.hGetUser();
    // Always saves through this item's own module. Redirection to another module happens only in
    // hWriteStream.
    fModuleFiles.hGetModuleSave().hSaveItem(fItemDef, null, 0, pStream, vActeur != null ? vActeur.hGetAccount() : null, null);
    return HttpServletResponse.SC_NO_CONTENT;
  }

}
