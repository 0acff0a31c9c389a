/*
 * Presents an item as a collection with no content of its own: its length is 0, reading yields
 * null, and its status is 2 or -1. Its children are the item's resource definitions, listed from
 * the content access and wrapped as HFileItemMultiRes. Renaming and writing both locate the owning
 * files module first. Renaming only validates the definition under the new name, and writing saves
 * the definition without any content stream.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class HFileItemMulti extends HFileItem {
  
  protected HModuleFilesMulti fModuleFiles = null;
  protected String fUri = null;
  
  public HFileItemMulti(HItemDefVers pItemDef, IHItemType pItemType, HModuleFilesMulti pModuleFiles) throws Exception {
    fItemDef = pItemDef;
    fItemType = pItemType;
    fModuleFiles = pModuleFiles;
  }

  public HFileItemMulti(IHWorkspace pWsp, String pIdSpace, String pIdCode, IHItemType pItemType, HModuleFilesMulti pModuleFiles) {
    // Uses a plain HItemDefVers, since nothing here reads resource-specific fields.
    fItemDef = new HItemDefVers(pWsp, pIdSpace, pIdCode);
    fItemType = pItemType;
    fModuleFiles = pModuleFiles;
  }
  
  @Override
  public int hGetStatus() throws Exception {
    // Any status other than -1 reports the entry as a collection (2).
    return fItemDef.fStatus == -1 ? -1 : 2;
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
    return 0; // Pas de contenu si collection multi
  }
  
  @Override
  public IHStream hReadStream(IHDialog pIntervenant) throws Exception {
    return null; // Pas de contenu si collection multi
  }
  
  @Override
  public List hFindChilds(IHDialog pIntervenant) throws Exception {
    List listeItemsContent = new ArrayList();
    // Resource definitions under the root '/' are replaced in place by wrappers parented to this
    // collection, keeping their order.
    fItemType.hGetRepository().hGetContentAccess().hListResourceDef(listeItemsContent, fItemDef, fItemType.hGetContentFormat(), "/", true, null);
    // Transformation en instances de la classe HFileItemMultiRes
    for (int i = 0; i < listeItemsContent.size(); i++) {
      IHResourceDef itemDefResource = (IHResourceDef) listeItemsContent.get(i);
      HFileItemMultiRes fileResource = new HFileItemMultiRes(this, itemDefResource);
      listeItemsContent.set(i, fileResource);
    }
    return listeItemsContent;
  }
  
  @Override
  public int hChangeCasse(String pNewNom, WResultatCopyMoveDel pRapport, IHDialog pIntervenant) throws Exception {
    // No stream is given, so the files module is found from the workspace, URI and module code
    // alone; the result is 403 if none is found.
    IHModuleFiles moduleFiles = xFindModuleFiles(fItemDef.hGetWorkspace(), fItemDef.hGetSpace(), fItemDef.hGetCode(), null, fModuleFiles.hGetCodeModule());
    if (moduleFiles == null) return HttpServletResponse.SC_FORBIDDEN;
    // Pas de traitement, on valide donc directement l'item
    fItemDef.setUri(HQCode.hGetUri(fItemDef.hGetSpace(), pNewNom));
    IUser user = pIntervenant.hGetUser();
    // By this point the definition carries the new URI built from the same space, and validation
    // runs with no content stream.
    moduleFiles.hGetModuleSave().hValidateItem(fItemDef, null, user != null ? user.getAccount() : null, ((IContextBdp)pIntervenant.hGetContext()).getClientId(), null);
    return HttpServletResponse.SC_NO_CONTENT; // Renommage OK!
  }

  @Override
  public final IHModuleFiles hGetModuleFiles() throws Exception {
    return fModuleFiles;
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
      // If another files module owns the item, it builds its own entry for this space and code and
      // that entry's xWriteItem runs instead; 401 is returned when the write is not allowed.
      errorCode = (moduleFiles != fModuleFiles ? moduleFiles.hCreateFileFromUrl(fItemDef.hGetWorkspace(), fItemDef.hGetSpace(), fItemDef.hGetCode()) : this).xWriteItem(streamHandler,  pIntervenant); 
    } catch (WNotAllowedException e) {
      return HttpServletResponse.SC_UNAUTHORIZED;
    } finally {
      if (streamHandler != null) {
        // Closes the handler on every path, including the early returns.
        streamHandler.hCloseAndPurgeCache();
      }
    }
    return errorCode;
  }
  
  @Override
  public int xWriteItem(HStreamHandler pStreamHandler, IHDialog pIntervenant) throws Exception {
    try {
      IUser user = pIntervenant.hGetUser();
      // The handler is not passed on: the definition is saved with a null stream, and the account
      // is null when the dialog has no user.
      fModuleFiles.hGetModuleSave().hSaveItem(fItemDef, null, null, user != null ? user.getAccount() : null, ((IContextBdp)pIntervenant.hGetContext()).getClientId(), null);
      return HttpServletResponse.SC_NO_CONTENT; // Enregistrement OK!
    } catch (Exception e) {
      throw e;
    }
  }
  
}
