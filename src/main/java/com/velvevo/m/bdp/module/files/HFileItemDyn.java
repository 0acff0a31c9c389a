/*
 * Presents an item whose content may be a single resource or a folder of resources, reading
 * length, folder flag and content through an HItemDefVersRes definition. Reads go straight to the
 * repository's content access. Writes first identify which files module should own the item, then
 * save through that module's save module. A folder's children are listed from the content access
 * and wrapped as HFileItemMultiRes entries with this item as parent, and renaming is refused.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.utils.stream.HInputStreamEmpty;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class HFileItemDyn extends HFileItem {
  
  protected HModuleFilesDyn fModuleFiles = null;
  protected String fUri = null;
  
  public HFileItemDyn(HItemDefVers pItemDef, IHItemType pItemType, HModuleFilesDyn pModuleFiles) throws Exception {
    fItemDef = pItemDef;
    fItemType = pItemType;
    fModuleFiles = pModuleFiles;
  }

  /**
   * Builds a bare HItemDefVersRes holding only space and code, of the type that the methods below
   * (length, status, read) cast fItemDef to: a file whose length stays unknown (-1).
   */
  public HFileItemDyn(IHWorkspace pWsp, String pIdSpace, String pIdCode, IHItemType pItemType, HModuleFilesDyn pModuleFiles) {
    fItemDef = new HItemDefVersRes(pWsp, pIdSpace, pIdCode);
    fItemType = pItemType;
    fModuleFiles = pModuleFiles;
  }
  
  @Override
  public int hChangeCasse(String pNewNom, WResultatCopyMoveDel pRapport, IHDialog pIntervenant) throws Exception {
    // Renommage non autorisé
    return HttpServletResponse.SC_FORBIDDEN;
  }
  
  @Override
  public List hFindChilds(IHDialog pIntervenant) throws Exception {
    List listeItemsContent = new ArrayList();
    // Lists resource definitions from the root '/' into the list, then replaces each entry in
    // place, so the same list comes back holding HFileItemMultiRes wrappers in the same order.
    fItemType.hGetRepository().hGetContentAccess().hListResourceDef(listeItemsContent, fItemDef, fItemType.hGetContentFormat(), "/", true, null);
    // Transformation en instances de la classe HFileItemMultiRes
    for (int i = 0; i < listeItemsContent.size(); i++) {
      IHResourceDef itemDefResource = (IHResourceDef) listeItemsContent.get(i);
      HFileItemMultiRes fileResource = new HFileItemMultiRes(this,itemDefResource);
      listeItemsContent.set(i, fileResource);
    }
    return listeItemsContent;
  }

  @Override
  public long hGetContentLength() throws Exception {
    return ((HItemDefVersRes)fItemDef).fLength;
  }

  @Override
  public IHModuleFiles hGetModuleFiles() throws Exception {
    return fModuleFiles;
  }

  @Override
  public String hGetPath() throws Exception {
    // Built on the first call and then cached; for example, workspace 'ws', space 'sp' and code
    // 'doc' give '/ws/sp/doc'.
    if (fUri == null) {
      fUri = new StringBuffer().append("/").append(fItemDef.hGetWorkspace().hGetCodeWorkspace()).append("/").append(fItemDef.hGetSpace())
          .append("/").append(fItemDef.hGetCode()).toString();
    }
    return fUri;
  }
  
  @Override
  public int hGetStatus() throws Exception {
    // A status of -1 is passed through; otherwise the result is 2 for a folder and 1 for a plain
    // resource.
    return fItemDef.fStatus == -1 ? -1 : ((HItemDefVersRes)fItemDef).fIsFolder ? 2 : 1;
  }
  
  @Override
  public IHStream hReadStream(IHDialog pIntervenant) throws Exception {
    // A folder has no stream of its own; for a resource, a null content stream is replaced by an
    // empty one, so callers always get a stream.
    if (((HItemDefVersRes)this.fItemDef).fIsFolder) return null;
    final InputStream is = fItemType.hGetRepository().hGetContentAccess().hReadStream(fItemDef, null, null, null);
    return is != null ? new HVirtualStream(is) : new HVirtualStream(HInputStreamEmpty.sSingleton);
  }
  
  @Override
  public int hWriteStream(InputStream pStream, IHDialog pIntervenant) throws Exception {
    int errorCode = HttpServletResponse.SC_FORBIDDEN;
    HStreamHandler streamHandler = null;
    // A null input leaves the handler null, and null is then passed on to identification and
    // saving.
    if (pStream != null) {
      streamHandler = new HStreamHandler(pStream);
    }
    try {
      IHModuleFiles moduleFiles = xFindModuleFiles(fItemDef.hGetWorkspace(), fItemDef.hGetSpace(), fItemDef.hGetCode(), streamHandler, fModuleFiles.hGetCodeModule());
      if (moduleFiles == null) return HttpServletResponse.SC_FORBIDDEN;
      // If identification picks a different files module from this item's, that module builds its
      // own entry for the same space and code and the write goes through it; otherwise this item
      // writes itself.
      errorCode = (moduleFiles != fModuleFiles ? moduleFiles.hCreateFileFromUrl(fItemDef.hGetWorkspace(), fItemDef.hGetSpace(), fItemDef.hGetCode()) : this).xWriteItem(streamHandler,  pIntervenant);
    } catch (WNotAllowedException e) {
      return HttpServletResponse.SC_UNAUTHORIZED;
    } finally {
      if (streamHandler != null) {
        // Runs on every exit, including the early 403 and 401 returns.
        streamHandler.hCloseAndPurgeCache();
      }
    }
    return errorCode;
  }
  
  @Override
  public int xWriteItem(HStreamHandler pStreamHandler, IHDialog pIntervenant) throws Exception {
    IUser user = pIntervenant.hGetUser();   
    // The account is null when the dialog has no user, and 204 is reported once the save returns
    // without throwing.
    fModuleFiles.hGetModuleSave().hSaveItem(fItemDef, null, pStreamHandler, user != null ? user.getAccount() : null, ((IContextBdp)pIntervenant.hGetContext()).getClientId(), null);
    return HttpServletResponse.SC_NO_CONTENT; // Enregistrement OK!
  }
  
}
