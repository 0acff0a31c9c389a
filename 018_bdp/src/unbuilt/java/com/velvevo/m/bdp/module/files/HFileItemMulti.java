package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Item multi-ressources géré par un {@link HModuleFilesMulti}.
 */
public class HFileItemMulti extends HFileItem {

  protected HModuleFilesMulti fModuleFiles = null;
  protected String fUri = null;

  public HFileItemMulti(HItemDefVers pItemVers, IHItemType pType, HModuleFilesMulti pItemMgr) throws Exception {
    fItemDef = pItemVers;
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  public HFileItemMulti(String pSpace, String pCode, IHItemType pType, HModuleFilesMulti pItemMgr) {
    fItemDef = new HItemDefVers();
    fItemDef.fSpace = pSpace;
    fItemDef.fCode = pCode;
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  /**
   * An existing item of this class is always reported as a folder.
   */
  public int hGetStatus() throws Exception {
    // -1 : inexistant, 2 : dossier
    return (fItemDef.fStatus == -1 ? -1 : 2);
  }

  public String hGetPath() throws Exception {
    // /WKSCODENAME/SPACECODENAME/FICHIERNOM
    if (fUri == null) {
      fUri = "/" + fItemType.hGetWorkspace().hGetCodeWorkspace() + "/" + fItemDef.fSpace.replace('.', '/') + "/" + fItemDef.fCode;
    }
    return fUri;
  }

  public long hGetContentLength() throws Exception {
    // A folder has no content of its own, so the length is 0 and hReadStream returns null.
    return 0;
  }

  public IHStream hReadStream(IHDialog pDialog) throws Exception {
    return null;
  }

  public List hFindChilds(IHDialog pDialog) throws Exception {
    List vList = new ArrayList();
    // Children are the resources listed under "/". Each one is wrapped in place as an
    // HFileItemMultiRes.
    this.fItemType.hGetRepository().hGetContentAccess().hListResourceDef(vList, fItemDef.fId, fItemType.hGetContentFormat(), "/", true, null);
    for (int i = 0; i < vList.size(); i++) {
      IHResourceDef vResDef = (IHResourceDef) vList.get(i);
      vList.set(i, new HFileItemMultiRes(this, vResDef));
    }
    return vList;
  }

  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    // The probe gets no stream, since the folder has no content to inspect.
    IHModuleFiles vModuleFileOk = xFindModuleFiles(fModuleFiles.hGetItemType().hGetWorkspace(), fItemDef.fSpace, fItemDef.fCode, null, fModuleFiles.hGetCodeModule());
    if (vModuleFileOk == null)
      return HttpServletResponse.SC_FORBIDDEN;
    // Le contenu n'est pas modifié : le nouveau nom est pris en compte par la validation de l'item.
    fItemDef.fCode = pNewName;
    IWUser vActeur = pDialog.hGetUser();
    // With no user, validation runs with a null account.
    vModuleFileOk.hGetModuleSave().hValidateItem(fItemDef, null, vActeur != null ? vActeur.hGetAccount() : null);
    return HttpServletResponse.SC_NO_CONTENT;
  }

  @Override
  public final IHModuleFiles hGetModuleFiles() throws Exception {
    return fModuleFiles;
  }

  /**
   * Enregistre l'item de type dossier sans contenu : le flux transmis n'est pas utilisé.
   */
  public int xWriteItem(HStreamHandler pStream, IHDialog pDialog) throws Exception {
    try {
      IWUser vActeur = pDialog.hGetUser();
      fModuleFiles.hGetModuleSave().hSaveItem(fItemDef, null, 0, null, vActeur != null ? vActeur.hGetAccount() : null, null);
      return HttpServletResponse.SC_NO_CONTENT;
    } catch (Exception e) {
      throw e;
    }
  }

  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    int vResult = HttpServletResponse.SC_FORBIDDEN;
    HStreamHandler vStream = pStream != null ? new HStreamHandler(pStream) : null;
    try {
      // On recherche quel est le module files qui prendra la responsabilité de l'item
      IHModuleFiles vModuleFileOk = xFindModuleFiles(fModuleFiles.hGetItemType().hGetWorkspace(), fItemDef.fSpace, fItemDef.fCode, vStream, fModuleFiles.hGetCodeModule());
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
      // Closes the handler on every path, including the 403 return.
      if (vStream != null)
        vStream.hCloseAndPurgeCache();
    }
    return vResult;
  }
}
