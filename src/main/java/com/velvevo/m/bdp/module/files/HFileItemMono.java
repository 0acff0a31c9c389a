/*
 * Presents an item holding exactly one resource: its status is 1 or -1, it has no children, and
 * its content is read from the repository as one stream. Writes identify the owning files module
 * and save through it, as in the dynamic variant. Renaming reads the current content and, when the
 * files module has a rename module, lets it rewrite the content for the new URI before saving
 * under the new name. Without a rename module, the item is only validated under the new name with
 * its current content.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.HRenamingPlanItem;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.utils.stream.HBufferStream;
import com.velvevo.s.fw.utils.stream.HInputStreamEmpty;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import eu.velvevo.fw.stream.bytes.IByteStream;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class HFileItemMono extends HFileItem {
  
  protected HModuleFilesMono fModuleFiles = null;
  protected String fUri = null;
  
  public HFileItemMono(HItemDefVersRes pItemDef, IHItemType pItemType, HModuleFilesMono pModuleFiles) {
    this.fItemDef = pItemDef;
    fItemType = pItemType;
    fModuleFiles = pModuleFiles;
  }

  /**
   * Bare definition holding only space and code, of the type hGetContentLength reads; its length
   * stays unknown (-1).
   */
  public HFileItemMono(IHWorkspace pWsp, String pIdSpace, String pIdCode, IHItemType pItemType, HModuleFilesMono pModuleFiles) {
    fItemDef = new HItemDefVersRes(pWsp, pIdSpace, pIdCode);
    fItemType = pItemType;
    fModuleFiles = pModuleFiles;
  }
  
  @Override
  public int hGetStatus() throws Exception {
    // The entry is never a folder, so any status other than -1 maps to 1.
    return fItemDef.fStatus == -1 ? -1 : 1;
  }
  
  @Override
  public String hGetPath() throws Exception {
    if (fUri == null) {
      fUri = new StringBuffer().append("/").append(fItemDef.hGetWorkspace().hGetCodeWorkspace()).append("/").append(fItemDef.hGetSpace())
          .append("/").append(fItemDef.hGetCode()).toString();
    }
    return fUri;
  }
  
  @Override
  public long hGetContentLength() throws Exception {
    return ((HItemDefVersRes)fItemDef).fLength;
  }
  
  @Override
  public IHStream hReadStream(IHDialog pIntervenant) throws Exception {
    // A missing content stream becomes an empty one rather than null.
    final InputStream is = fItemType.hGetRepository().hGetContentAccess().hReadStream(fItemDef, null, null, null);
    return is != null ? new HVirtualStream(is) : new HVirtualStream(HInputStreamEmpty.sSingleton);
  }
  
  @Override
  public List hFindChilds(IHDialog pIntervenant) throws Exception {
    return null;
  }
  
  @Override
  public int hWriteStream(InputStream pStream, IHDialog pIntervenant) throws Exception {
    int errorCode = HttpServletResponse.SC_FORBIDDEN;
    HStreamHandler streamHandler = null;
    if (pStream != null) {
      streamHandler = new HStreamHandler(pStream);
    }
    try {
      IHModuleFiles moduleFiles = xFindModuleFiles(fItemDef.hGetWorkspace(), fItemDef.hGetSpace(), fItemDef.hGetCode(), streamHandler, fModuleFiles.hGetCodeModule());
      if (moduleFiles == null) return HttpServletResponse.SC_FORBIDDEN;
      // Same routing as the other variants: a different files module creates its own entry for
      // this space and code and performs the write. The result is 403 if no module is found and
      // 401 if the write is not allowed.
      errorCode = (moduleFiles != fModuleFiles ? moduleFiles.hCreateFileFromUrl(fItemDef.hGetWorkspace(), fItemDef.hGetSpace(), fItemDef.hGetCode()) : this).xWriteItem(streamHandler,  pIntervenant);
    } catch (WNotAllowedException e) {
      return HttpServletResponse.SC_UNAUTHORIZED;
    } finally {
      if (streamHandler != null) {
        streamHandler.hCloseAndPurgeCache();
      }
    }
    return errorCode;
  }
  
  @Override
  public int hChangeCasse(String pNewNom, WResultatCopyMoveDel pRapport, IHDialog pIntervenant) throws Exception {
    // The current content is read once and wrapped so identification and the rename step can share
    // it; both are closed in the outer finally, including on the 403 return.
    final IHStream stream = hReadStream(pIntervenant);
    final HStreamHandler context = new HStreamHandler(stream.hGetInputStream(false));
    try {
      IHModuleFiles moduleFiles = xFindModuleFiles(fItemDef.hGetWorkspace(), fItemDef.hGetSpace(), fItemDef.hGetCode(), context, fModuleFiles.hGetCodeModule());
      if (moduleFiles == null) return HttpServletResponse.SC_FORBIDDEN;
      IHModuleRename moduleRename = moduleFiles.hGetModuleRename();
      if (moduleRename != null) {
        // On applique l'éventuel traitement sur le flux, en vue du renommage
        HBufferStream bufferContent = new HBufferStream();
        // Copies the handler's last input stream into a buffer that feeds the rename module.
        HStream.hWrite(context.hGetLastInputStream(), bufferContent);
        String vNewUri = HQCode.hGetUri(fItemDef.hGetSpace(), pNewNom);
        // The plan maps the current URI to a new one built from the same space. It runs before
        // setUri because the old URI and its node are still read from fItemDef here.
        IByteStream bufferContent2 = moduleRename.applyRenamingPlanOnStream(new HRenamingPlanItem(fItemDef.getUri(), null, vNewUri, null), fItemDef.hGetWorkspace().findNodeByUri(fItemDef.getUri()), bufferContent.hGetInputStream(true), fItemDef.hGetWorkspace().findNodeByUri(vNewUri));
        final HStreamHandler context2 = new HStreamHandler(bufferContent2.getInputStream(false));
        try {
          // Only now is the definition moved to the new URI, so the rewritten content is saved
          // under the new name.
          fItemDef.setUri(HQCode.hGetUri(fItemDef.hGetSpace(), pNewNom));
          IUser user = pIntervenant.hGetUser();
          moduleFiles.hGetModuleSave().hSaveItem(fItemDef, null, context2, user != null ? user.getAccount() : null, ((IContextBdp)pIntervenant.hGetContext()).getClientId(), null);
        } finally {
          // Releases the rewritten content whether or not the save succeeds.
          context2.hCloseAndPurgeCache();
          bufferContent2.closeStream();
        }
      } else {
        // Pas de traitement, on valide donc directement l'item
        fItemDef.setUri(HQCode.hGetUri(fItemDef.hGetSpace(), pNewNom));
        IUser user = pIntervenant.hGetUser();
        // Validation reuses the handler over the unchanged content.
        moduleFiles.hGetModuleSave().hValidateItem(fItemDef, context, user != null ? user.getAccount() : null, ((IContextBdp)pIntervenant.hGetContext()).getClientId(), null);
      }
    } finally {
      stream.hClose();
      context.hCloseAndPurgeCache();
    }
    return HttpServletResponse.SC_NO_CONTENT; // Renommage OK!
  }

  @Override
  public final IHModuleFiles hGetModuleFiles() throws Exception {
    return fModuleFiles;
  }
  
  @Override
  public int xWriteItem(HStreamHandler pStreamHandler, IHDialog pIntervenant) throws Exception {
    final IUser user = pIntervenant.hGetUser();
    // Saves the supplied stream for this definition; the account is null when there is no user,
    // and 204 is returned once the save completes.
    fModuleFiles.hGetModuleSave().hSaveItem(fItemDef, null, pStreamHandler, user != null ? user.getAccount() : null, ((IContextBdp)pIntervenant.hGetContext()).getClientId(), null);
    return HttpServletResponse.SC_NO_CONTENT; // Enregistrement OK!
  }
  
}
