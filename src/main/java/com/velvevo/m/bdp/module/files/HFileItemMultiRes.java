/*
 * Exposes one resource stored inside an item as a file or folder node, with the owning HFileItem
 * supplying the base path, item definition, repository and save module. The node's kind is kept in
 * fStatus: it comes from the constructor, from a trailing slash on a server definition, or from
 * lazily probing the content access. Reads fetch the resource definition or full resource and
 * cache it. Writes, removals and copies go through the root's save module, where a folder is
 * addressed by its uri plus a trailing slash. A move is a copy followed by removal of the source.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.service.viewfiles.IHFile;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.utils.stream.HInputStreamEmpty;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HFileItemMultiRes implements IHFile {

  /**
   * Owning item; every path, item definition and repository access is taken from it.
   */
  protected HFileItem fFileItemRoot = null;
  /**
   * Stored without a trailing slash even for folders; the slash is added back only when the server
   * is called.
   */
  protected String fUriRes = null;
  protected String fUri = null;
  /**
   * -99 means not yet resolved. After probing, 1 is a plain resource, 2 a folder (found only with
   * a trailing slash) and -1 nothing found.
   */
  protected int fStatus = -99;
  /**
   * Cached server object: first a definition, possibly replaced by a full IHResource when content
   * is read.
   */
  protected IHResourceDef fResource = null;

  /**
   * Status is taken as given; passing -99 defers resolution to the first hGetStatus or load call.
   */
  public HFileItemMultiRes(HFileItem pFileItem, String pUriRes, int pStatus) throws Exception {
    fFileItemRoot = pFileItem;
    fUriRes = pUriRes;
    fStatus = pStatus;
  }

  /**
   * Example: "a/b/" gives fUriRes "a/b" and status 2; "a/b.txt" keeps its uri and gets status 1.
   */
  public HFileItemMultiRes(HFileItem pFileItem, IHResourceDef pResDefFromServer) throws Exception {
    fFileItemRoot = pFileItem;
    fResource = pResDefFromServer;
    String vUriRes = pResDefFromServer.hGetUriRes();
    if (vUriRes.endsWith("/")) {
      fUriRes = vUriRes.substring(0, vUriRes.length() - 1); // En interne les uris ressource ne sont pas défini comme dossiers
      fStatus = 2;
    } else {
      fUriRes = vUriRes;
      fStatus = 1;
    }
  }

  @Override
  public int hGetStatus() throws Exception {
    // Resolves the status only once; after probing it holds 1, 2 or -1 and is not reloaded.
    if (fStatus == -99) {
      xLoadResDefFromServer();
    }
    return fStatus;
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
  public String hGetUriRes() {
    return fUriRes;
  }

  @Override
  public String hGetPath() throws Exception {
    // Root path and resource uri are joined with no separator added; the result is cached in fUri
    // on first call.
    return fUri == null ? fUri = fFileItemRoot.hGetPath().concat(fUriRes) : fUri;
  }

  @Override
  public Date hGetModifDate() throws Exception {
    xLoadResDefFromServer();
    return fResource.hGetLastModif();
  }

  @Override
  public long hGetContentLength() throws Exception {
    xLoadResDefFromServer();
    return fResource.hGetLength();
  }

  @Override
  public IHStream hReadStream(IHDialog pDialog) throws Exception {
    // Ensures fResource is reloaded as a full resource when a non-empty length has no stream
    // cached.
    xLoadResFromServer();
    InputStream vStream = ((IHResource) fResource).hGetInputStream();
    // A null stream is replaced by the shared empty stream, so the caller always gets something to
    // read.
    return new HVirtualStream(vStream != null ? vStream : HInputStreamEmpty.sSingleton);
  }

  @Override
  public List hFindChilds(IHDialog pDialog) throws Exception {
    // Only folders are listed; any other status returns null rather than an empty list.
    int vStatus = hGetStatus();
    List vList = null;
    if (vStatus == 2) {
      vList = new ArrayList();
      // The content access fills vList with resource definitions under fUriRes.
      fFileItemRoot.fItemType.hGetRepository().hGetContentAccess().hListResourceDef(vList, fFileItemRoot.fItemDef, fFileItemRoot.fItemType.hGetContentFormat(), fUriRes, true, null);
      for (int i = 0; i < vList.size(); i++) {
        IHResourceDef vResDef = (IHResourceDef) vList.get(i);
        // Each definition is replaced in place by a node; the second constructor derives file or
        // folder from its trailing slash.
        vList.set(i, new HFileItemMultiRes(fFileItemRoot, vResDef));
      }
    }
    return vList;
  }

  @Override
  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    // Returned when the save completes.
    int vResult = 204;
    try {
      IUser vActeur = pDialog.hGetUser();
      if (pStream == null) {
        // A null stream means create a folder: the uri gets a trailing slash and no content is
        // saved.
        fFileItemRoot.hGetModuleFiles().hGetModuleSave().hSaveItem(fFileItemRoot.fItemDef, fUriRes.concat("/"), null, vActeur != null ? vActeur.getAccount() : null, 0, null);
      } else {
        HStreamHandler vStream = new HStreamHandler(pStream);
        try {
          fFileItemRoot.hGetModuleFiles().hGetModuleSave().hSaveItem(fFileItemRoot.fItemDef, fUriRes, vStream, vActeur != null ? vActeur.getAccount() : null, 0, null);
        } finally {
          // The handler's cache is purged whether or not the save succeeds.
          vStream.hCloseAndPurgeCache();
        }
      }
    } catch (WNotAllowedException e) {
      // A refusal from the save module is turned into 401 instead of being thrown.
      vResult = 401;
    } catch (Exception e) {
      vResult = 409;
      // Any other failure propagates to the caller.
      throw e;
    }
    return vResult;
  }

  @Override
  public int hRemove(WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    try {
      IUser vActeur = pDialog.hGetUser();
      // Only status 1 uses the bare uri; any other status, including an unresolved -99, removes
      // the trailing-slash form.
      fFileItemRoot.hGetModuleFiles().hGetModuleSave().hSaveItemRemoveRes(fFileItemRoot.fItemDef, fStatus == 1 ? fUriRes : fUriRes.concat("/"), vActeur != null ? vActeur.getAccount() : null, 0, null);
      return 204;
    } catch (WNotAllowedException e) {
      return 401;
    }
  }

  @Override
  public int hCopyFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    int vStatus = hGetStatus();
    // An existing target is removed first, so the copy replaces the target instead of merging into
    // it.
    if (vStatus != -1) hRemove(pChildErrors, pDialog);
    if (pFile.hGetStatus() == 2) {
      IUser vActeur = pDialog.hGetUser();
      // For a folder source, an empty folder is created, then its children are copied under it.
      fFileItemRoot.hGetModuleFiles().hGetModuleSave().hSaveItem(fFileItemRoot.hGetItemDefVers(), fUriRes.concat("/"), null, vActeur != null ? vActeur.getAccount() : null, 0, null);
      xCopyChildRes(pFile, fUriRes.concat("/"), pChildErrors, pDialog);
    } else {
      HStreamHandler vStream = null;
      try {
        IHStream vInputStream = pFile.hReadStream(pDialog);
        // A null stream from the source saves the target with no content.
        vStream = vInputStream != null ? new HStreamHandler(vInputStream.hGetInputStream(true)) : null;
        IUser vActeur = pDialog.hGetUser();
        fFileItemRoot.hGetModuleFiles().hGetModuleSave().hSaveItem(fFileItemRoot.hGetItemDefVers(), fUriRes, vStream, vActeur != null ? vActeur.getAccount() : null, 0, null);
      } finally {
        if (vStream != null) {
          vStream.hCloseAndPurgeCache();
        }
      }
    }
    return 204;
  }

  /**
   * Walks the source tree depth first. pUriResDest ends with a slash, so child names are appended
   * directly: for dest "d/", child folder "e" becomes "d/e/" and file "f.txt" becomes "d/f.txt".
   */
  public void xCopyChildRes(IHFile pSrc, String pUriResDest, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    List vChilds = pSrc.hFindChilds(pDialog);
    for (int i = 0; i < vChilds.size(); i++) {
      IHFile vChildSrc = (IHFile) vChilds.get(i);
      String vName = vChildSrc.hGetName();
      if (vChildSrc.hGetStatus() == 2) {
        String vNewUriRes = new StringBuffer().append(pUriResDest).append(vName).append("/").toString();
        IUser vActeur = pDialog.hGetUser();
        fFileItemRoot.hGetModuleFiles().hGetModuleSave().hSaveItem(fFileItemRoot.hGetItemDefVers(), vNewUriRes, null, vActeur != null ? vActeur.getAccount() : null, 0, null);
        xCopyChildRes(vChildSrc, vNewUriRes, pChildErrors, pDialog);
      } else {
        String vNewUriRes = new StringBuffer().append(pUriResDest).append(vName).toString();
        IHStream vStream = vChildSrc.hReadStream(pDialog);
        // File children that return no stream are skipped, not saved empty.
        if (vStream != null) {
          HStreamHandler vStreamHandler = new HStreamHandler(vStream.hGetInputStream(true));
          try {
            IUser vActeur = pDialog.hGetUser();
            fFileItemRoot.hGetModuleFiles().hGetModuleSave().hSaveItem(fFileItemRoot.hGetItemDefVers(), vNewUriRes, vStreamHandler, vActeur != null ? vActeur.getAccount() : null, 0, null);
          } finally {
            vStreamHandler.hCloseAndPurgeCache();
          }
        }
      }
    }
  }

  @Override
  public int hMoveFrom(IHFile pFileSrc, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    int vResult = 403;
    vResult = hCopyFrom(pFileSrc, pChildErrors, pDialog, pRenamingPlan);
    // The source is removed only when the copy returned 204 and no child errors were recorded.
    if (vResult == 204 && pChildErrors.hCountResponses() == 0) {
      vResult = pFileSrc.hRemove(pChildErrors, pDialog);
    }
    return vResult;
  }

  /**
   * Does nothing once a resource is cached. For status -99 it probes the bare uri, then the uri
   * with a slash, setting status to 1, 2 or -1 from the first hit.
   */
  protected final void xLoadResDefFromServer() throws Exception {
    if (fResource == null) {
      IHContentAccess vContentAccess = fFileItemRoot.fItemType.hGetWorkspace().hGetRepository().hGetContentAccess();
      if (fStatus == 1) {
        fResource = vContentAccess.hGetResourceDef(fFileItemRoot.fItemDef, fUriRes, null, null);
      } else if (fStatus == 2) {
        fResource = vContentAccess.hGetResourceDef(fFileItemRoot.fItemDef, fUriRes.concat("/"), null, null);
      } else if (fStatus == -99) {
        fResource = vContentAccess.hGetResourceDef(fFileItemRoot.fItemDef, fUriRes, null, null);
        if (fResource != null) {
          fStatus = 1;
        } else {
          fResource = vContentAccess.hGetResourceDef(fFileItemRoot.fItemDef, fUriRes.concat("/"), null, null);
          if (fResource != null) {
            fStatus = 2;
          } else {
            fStatus = -1;
          }
        }
      }
    }
  }

  protected final void xLoadResFromServer() throws Exception {
    // Refetches when nothing is cached, or when a non-empty resource is cached without an input
    // stream. A zero-length definition is kept as is.
    if (fResource == null || (fResource.hGetLength() > 0 && (!(fResource instanceof IHResource) || ((IHResource) fResource).hGetInputStream() == null))) {
      IHContentAccess vContentAccess = fFileItemRoot.fItemType.hGetWorkspace().hGetRepository().hGetContentAccess();
      if (fStatus == 1) {
        fResource = vContentAccess.hGetResource(fFileItemRoot.fItemDef, fUriRes, null, null);
      } else if (fStatus == 2) {
        fResource = vContentAccess.hGetResource(fFileItemRoot.fItemDef, fUriRes.concat("/"), null, null);
      } else if (fStatus == -99) {
        fResource = vContentAccess.hGetResource(fFileItemRoot.fItemDef, fUriRes, null, null);
        if (fResource != null) {
          fStatus = 1;
        } else {
          fResource = vContentAccess.hGetResource(fFileItemRoot.fItemDef, fUriRes.concat("/"), null, null);
          if (fResource != null) {
            fStatus = 2;
          } else {
            fStatus = -1;
          }
        }
      }
    }
  }

  public boolean equals(Object pObj) {
    try {
      // Nodes are equal when their full paths match ignoring case; any exception while building
      // either path yields false.
      return pObj instanceof IHFile && ((IHFile) pObj).hGetPath().equalsIgnoreCase(hGetPath());
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public String hGetName() throws Exception {
    // Returns the last segment: "a/b.txt" gives "b.txt". Because folder uris carry no trailing
    // slash, a folder name is never empty.
    int vOffs = fUriRes.lastIndexOf('/');
    return vOffs >= 0 ? fUriRes.substring(vOffs + 1) : fUriRes;
  }

  @Override
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    // Changing only the letter case is not done here; 409 is returned and nothing changes.
    return 409;
  }

  @Override
  public IHItemDefVers hGetItemDefVers() {
    return fFileItemRoot.hGetItemDefVers();
  }

  @Override
  public IHItemType hGetItemType() {
    return fFileItemRoot.hGetItemType();
  }

}
