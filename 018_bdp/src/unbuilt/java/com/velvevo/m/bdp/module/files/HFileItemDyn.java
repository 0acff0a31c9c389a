package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.utils.stream.HInputStreamEmpty;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Item that is a file or a folder depending on its definition. Length, status and reading cast
 * fItemDef to HItemDefVersRes, so they need a definition of that class, as the space and code
 * constructor builds.
 */
public class HFileItemDyn extends HFileItem {

  protected HModuleFilesDyn fModuleFiles = null;
  protected String fUri = null;

  public HFileItemDyn(HItemDefVers pItemVers, IHItemType pType, HModuleFilesDyn pItemMgr) throws Exception {
    fItemDef = pItemVers;
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  /**
   * Only space and code are set. The other definition fields keep their defaults.
   */
  public HFileItemDyn(String pSpace, String pCode, IHItemType pType, HModuleFilesDyn pItemMgr) {
    fItemDef = new HItemDefVersRes();
    fItemDef.fSpace = pSpace;
    fItemDef.fCode = pCode;
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    // Changement de casse non supporté pour ce type d'item
    return HttpServletResponse.SC_FORBIDDEN;
  }

  @Override
  public List hFindChilds(IHDialog pDialog) throws Exception {
    List vList = new ArrayList();
    // Lists resource definitions under the root "/", then replaces each entry in place, so the
    // returned list holds HFileItemMultiRes wrappers. It is empty when there are no resources.
    this.fItemType.hGetRepository().hGetContentAccess().hListResourceDef(vList, fItemDef.fId, fItemType.hGetContentFormat(), "/", true, null);
    for (int i = 0; i < vList.size(); i++) {
      IHResourceDef vResDef = (IHResourceDef) vList.get(i);
      vList.set(i, new HFileItemMultiRes(this, vResDef));
    }
    return vList;
  }

  public long hGetContentLength() throws Exception {
    return ((HItemDefVersRes) fItemDef).fLength;
  }

  public IHModuleFiles hGetModuleFiles() throws Exception {
    return fModuleFiles;
  }

  public String hGetPath() throws Exception {
    // /WKSCODENAME/SPACECODENAME/FICHIERNOM
    if (fUri == null) {
      // Built once and cached, so a later change to fCode is not reflected. For example, workspace
      // "w", space "a.b" and code "c" give "/w/a/b/c".
      fUri = "/" + fItemType.hGetWorkspace().hGetCodeWorkspace() + "/" + fItemDef.fSpace.replace('.', '/') + "/" + fItemDef.fCode;
    }
    return fUri;
  }

  public int hGetStatus() throws Exception {
    // -1 : inexistant, 2 : dossier, 1 : fichier
    return (fItemDef.fStatus == -1 ? -1 : (((HItemDefVersRes) fItemDef).fIsFolder ? 2 : 1));
  }

  public IHStream hReadStream(IHDialog pDialog) throws Exception {
    // A folder has no content and yields null. For a file, missing content becomes an empty
    // stream, so the result is never null.
    if (((HItemDefVersRes) fItemDef).fIsFolder)
      return null;
    InputStream vStream = fItemType.hGetRepository().hGetContentAccess().hReadStream(fItemDef.fId, fItemType.hGetContentFormat(), null, null, null);
    return vStream != null ? new HVirtualStream(vStream) : new HVirtualStream(HInputStreamEmpty.sSingleton);
  }

  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    int vResult = HttpServletResponse.SC_FORBIDDEN;
    // A null input gives a null handler, which is passed on to the probe as is.
    HStreamHandler vStream = pStream != null ? new HStreamHandler(pStream) : null;
    try {
      // On recherche quel est le module files qui prendra la responsabilité de l'item
      IHModuleFiles vModuleFileOk = xFindModuleFiles(fModuleFiles.hGetItemType().hGetWorkspace(), fItemDef.fSpace, fItemDef.fCode, vStream, fModuleFiles.hGetCodeModule());
      // The finally block still closes the handler on this early 403 return.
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
      // Runs on every path, including early returns and exceptions, so the handler and its cache
      // are always released.
      if (vStream != null)
        vStream.hCloseAndPurgeCache();
    }
    return vResult;
  }

  @Override
  public int xWriteItem(HStreamHandler pStream, IHDialog pDialog) throws Exception {
    IWUser vActeur = pDialog.hGetUser();
    // With no user, the item is saved with a null account.
    fModuleFiles.hGetModuleSave().hSaveItem(fItemDef, null, 0, pStream, vActeur != null ? vActeur.hGetAccount() : null, null);
    return HttpServletResponse.SC_NO_CONTENT;
  }
}
