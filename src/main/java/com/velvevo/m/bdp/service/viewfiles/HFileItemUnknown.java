/*
 * Represents a workspace path resolved to a space and code that reports no content: status -1,
 * null or zero reads, and an xWriteItem that always throws. Writing and copying call
 * xFindModuleFiles to pick a files module for the target. They then create a concrete HFileItem
 * with hCreateFileFromUrl and let that item store the content. Moving reuses the copy, then
 * rewrites pointer items that refer to the source through a renaming plan before removing the
 * source. Results are integer status codes: 204 on success, and 401, 403 or 409 otherwise.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.context.IContextBdp;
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
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.IHStream;

import eu.velvevo.fw.stream.bytes.IByteStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HFileItemUnknown extends HFileItem {
  
  /**
   * Target location handed to xFindModuleFiles and hCreateFileFromUrl. fSpace and fCode also build
   * the target URI HQCode.hGetUri(fSpace, fCode) used by the default renaming plans.
   */
  protected IHWorkspace fWsp = null;
  /**
   * Path reported by hGetPath and compared case-insensitively by equals. hGetName uses fCode
   * instead.
   */
  protected String fUri = null;
  protected String fSpace = null;
  protected String fCode = null;

  public HFileItemUnknown(IHWorkspace pWsp, String pUri, String pSpace, String pCode) {
    super();
    fWsp = pWsp;
    fUri = pUri;
    fSpace = pSpace;
    fCode = pCode;
  }
  
  public final IHWorkspace hGetWorkspace() throws Exception {
    return fWsp;
  }
  public final String hGetSpace() throws Exception {
    return fSpace;
  }
  public final String hGetCode() throws Exception {
    return fCode;
  }
  
  // //////////////////////////////////////////////////////
  //
  // Propriétés
  //
  // //////////////////////////////////////////////////////

  public final int hGetStatus() throws Exception {
    // hCopyFrom only handles source statuses 1 and 2, so copying from one HFileItemUnknown to
    // another returns 403.
    return -1;
  }

  public final String hGetPath() throws Exception {
    return fUri;
  }

  public final java.util.Date hGetModifDate() throws Exception {
    return null;
  }

  public final long hGetContentLength() throws Exception {
    return 0;
  }

  public final IHStream hReadStream(IHDialog pDialog) throws Exception {
    return null;
  }

  @SuppressWarnings("rawtypes")
  public final List hFindChilds(IHDialog pDialog) throws Exception {
    return null;
  }

  // //////////////////////////////////////////////////////
  //
  // Actions
  //
  // //////////////////////////////////////////////////////

  public final int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    int lReturn = 403;
    // A null stream becomes a null handler, so the module lookup and xWriteItem receive no
    // content.
    HStreamHandler lStreamHandler = (pStream != null) ? new HStreamHandler(pStream) : null;
    try {
      // The module-code string comes from the dialog's service. pDialog must be an HSDialog whose
      // service is a WServiceViewFiles, or the casts throw ClassCastException. The handler is also
      // given to the lookup before any write.
      IHModuleFiles lModuleFiles = xFindModuleFiles (hGetWorkspace(), hGetSpace(), hGetCode(), lStreamHandler, ((WServiceViewFiles)((HSDialog)pDialog).hGetService()).hGetCodeModule().getString(pDialog, ((HSDialog)pDialog).hGetService(), null));
      // This early return still passes through the finally block, so the handler is purged.
      if(lModuleFiles == null) return 403;
      HFileItem lFile = lModuleFiles.hCreateFileFromUrl(fWsp, hGetSpace(), hGetCode());
      // Writes through the created item's xWriteItem, not this class's throwing one, and returns
      // that status unchanged.
      return lFile.xWriteItem(lStreamHandler, pDialog);
    } catch(WNotAllowedException e) {
      // Only WNotAllowedException becomes 401. Any other exception propagates after the handler is
      // purged.
      return 401;
    } finally {
      if (lStreamHandler != null) lStreamHandler.hCloseAndPurgeCache();
    }
  }
  
  public final int hRemove(WResultatCopyMoveDel pResultParent, IHDialog pDialog) throws Exception {
    return 403;
  }

  public int hCopyFrom(IHFile pSource, WResultatCopyMoveDel pResultParent, IHDialog pDialog, IHRenamingPlan pTransformer) throws Exception {
    int lReturn = 403;
    // Status 2 is what container entries report (HFileRoot, and the children xCopyChildRes treats
    // as folders). Status 1 is handled as streamed content, and any other status leaves the result
    // at 403.
    int lStatusSrc = pSource.hGetStatus();
    if(lStatusSrc == 2) {
      IHModuleFiles lModuleFiles = xFindModuleFiles (hGetWorkspace(), hGetSpace(), hGetCode(), null, ((WServiceViewFiles)((HSDialog)pDialog).hGetService()).hGetCodeModule().getString(pDialog, ((HSDialog)pDialog).hGetService(), null));
      if(lModuleFiles == null) return 403;
      HFileItem lFile = lModuleFiles.hCreateFileFromUrl(fWsp, hGetSpace(), hGetCode());
      // A mono-file target refuses a status 2 source with 403.
      if(lFile instanceof HFileItemMono) return 403;
      // Sources in the same workspace are found by comparing workspace references by identity, not
      // equality. Such an HFileItem source is copied by saving its stream straight into the
      // destination item version, without first creating that version through xWriteItem.
      if((pSource instanceof HFileItem) && ((HFileItem)pSource).hGetItemType().hGetWorkspace() == fWsp) {
        IUser lUser = pDialog.hGetUser();
        // The source's hReadStream result is used without a null check, so this path needs a
        // source that returns a stream.
        HStreamHandler lStreamHandler = new HStreamHandler(pSource.hReadStream(pDialog).hGetInputStream(true));
        try {
          lFile.hGetItemType().hGetModuleSave().hSaveItem(lFile.hGetItemDefVers(), null, lStreamHandler, (lUser != null)?lUser.getAccount():null, ((IContextBdp)pDialog.hGetContext()).getClientId(), null);
        } finally {
          lStreamHandler.hCloseAndPurgeCache();
        }
        lReturn = 204;
      } else {
        // Otherwise the destination is first created empty with a null handler. Only when that
        // returns 204 are the source's children copied in, starting from the root path "/".
        lReturn = lFile.xWriteItem(null, pDialog);
        if(lReturn == 204) {
          xCopyChildRes(pSource, lFile, "/", pResultParent, pDialog);
          lReturn = 204;
        }
      }
    } else if(lStatusSrc == 1) {
      if(pSource instanceof HFileItem) {
        HFileItem lFileItemSrc = (HFileItem) pSource;
        
        InputStream lSrcStream = null;
        InputStream lRenamedStream = null;
        try {
          // For an HFileItem source, content first goes through its files module's rename module
          // so that the source item URI maps to this entry's URI. If there is no rename module, or
          // writing the renamed content throws, the plain source content is written instead.
          IHModuleRename lModuleRename = lFileItemSrc.hGetModuleFiles().hGetModuleRename();
          if(lModuleRename != null) {
            lSrcStream = lFileItemSrc.hReadStream(pDialog).hGetInputStream(true);
            // A plan supplied by the caller is kept. The default plan maps the source item's URI
            // to HQCode.hGetUri(fSpace, fCode).
            if(pTransformer == null) pTransformer = new HRenamingPlanItem(lFileItemSrc.hGetItemDefVers().getUri(), null, HQCode.hGetUri(fSpace, fCode), null);
            lRenamedStream = lModuleRename.applyRenamingPlanOnStream(pTransformer, lFileItemSrc.hGetItemType().hGetWorkspace().findNodeByUri(lFileItemSrc.hGetItemDefVers().getUri()), lSrcStream, fWsp.findNodeByUri(HQCode.hGetUri(fSpace, fCode))).getInputStream(true);
          }
          if(lRenamedStream != null) {
            try {
              // hWriteStream wraps and purges this stream itself, and the finally block below
              // closes it again.
              lReturn = hWriteStream(lRenamedStream, pDialog);
            } catch (Exception e) {
              // Falls back to copying the unrenamed source content below
              try {lRenamedStream.close(); } catch(Exception e2) {}
              // Nulling the reference triggers the fallback after the finally block. On success
              // the reference stays non-null, though closed, so the fallback is skipped.
              lRenamedStream = null;
            }
          }
        } finally {
          if(lSrcStream != null) try {lSrcStream.close(); } catch(Exception e) {}
          if(lRenamedStream != null) try {lRenamedStream.close(); } catch(Exception e) {}
        }
        if(lRenamedStream == null) {
          // The source is read a second time because the first stream was already closed in the
          // finally block above.
          InputStream lInputStream = pSource.hReadStream(pDialog).hGetInputStream(true);
          try {
            lReturn = hWriteStream(lInputStream, pDialog);
          } finally {
            lInputStream.close();
          }
        }
      } else {
        // Sources that are not HFileItem instances are written as-is, with no renaming.
        lReturn = hWriteStream(pSource.hReadStream(pDialog).hGetInputStream(true), pDialog);
      }
    }
    return lReturn;
  }
  
  /**
   * Walks the source tree depth first and saves each child into the single destination item
   * version, at a path relative to it. Folders (status 2) are saved with a null stream at pPath +
   * name + "/" and then recursed into. Other children are saved with their content at pPath +
   * name. From "/", a folder img holding a.png yields "/img/" and then "/img/a.png". pSrcFile must
   * return a non-null List of IHFile, and children whose stream is null are skipped.
   */
  public void xCopyChildRes(IHFile pSrcFile, HFileItem pDestFile, String pPath, WResultatCopyMoveDel pResultParent, IHDialog pDialog) throws Exception {
    @SuppressWarnings("rawtypes")
    List lListeChilds = pSrcFile.hFindChilds(pDialog);
    for(int lPosChild=0; lPosChild < lListeChilds.size(); lPosChild ++) {
      IHFile lChildSrcFile = (IHFile) lListeChilds.get(lPosChild);
      String lFileName = lChildSrcFile.hGetName();
      IUser lUser = pDialog.hGetUser();
      if(lChildSrcFile.hGetStatus() == 2) {
        String lNewPath = new StringBuffer().append(pPath).append(lFileName).append("/").toString();
        pDestFile.hGetModuleFiles().hGetModuleSave().hSaveItem(pDestFile.hGetItemDefVers(), lNewPath, null, (lUser != null)?lUser.getAccount():null, ((IContextBdp)pDialog.hGetContext()).getClientId(), null);
        xCopyChildRes(lChildSrcFile, pDestFile, lNewPath, pResultParent, pDialog);
      } else {
        String lNewPath = pPath.concat(lFileName);
        IHStream lIHStream = lChildSrcFile.hReadStream(pDialog);
        if(lIHStream != null) {
          HStreamHandler lStreamHandler = new HStreamHandler(lIHStream.hGetInputStream(true));
          try {
            pDestFile.hGetModuleFiles().hGetModuleSave().hSaveItem(pDestFile.hGetItemDefVers(), lNewPath, lStreamHandler, (lUser != null)?lUser.getAccount():null, ((IContextBdp)pDialog.hGetContext()).getClientId(), null);
          } finally {
            lStreamHandler.hCloseAndPurgeCache();
          }
        }
      }
    }
  }

  public int hMoveFrom(IHFile pSource, WResultatCopyMoveDel pResultParent, IHDialog pDialog, IHRenamingPlan pTransformer) throws Exception {
    // The move removes the source only when the copy returns 204 and pResultParent holds no
    // responses. Otherwise the copy's status is returned and the source stays in place.
    int lReturn = 403;
    lReturn = hCopyFrom(pSource, pResultParent, pDialog, pTransformer);
    if(lReturn == 204) {
      if(pResultParent.hCountResponses() == 0) {
        if(pSource instanceof HFileItem) {
          HFileItem lSrcFileItem = (HFileItem) pSource;
          List<HItemDef> lItemPointers = new ArrayList<HItemDef>();
          // Pointer items are gathered by running the same request object twice, with kinds 1 and
          // 2. Both runs are keyed by the source's space and code and append to one list. When the
          // repository gives no request object this step is skipped, but the source is still
          // removed.
          IHReqItemPointer lReqPointerItem = (IHReqItemPointer) fWsp.hGetRepository().hCreateReqItem(IHReqItemPointer.class);
          if(lReqPointerItem != null) {
            lReqPointerItem.hSetValues(1, lSrcFileItem.hGetItemDefVers().hGetSpace(), lSrcFileItem.hGetItemDefVers().hGetCode());
            fWsp.hListItemDefs(lItemPointers, lReqPointerItem, null);
            lReqPointerItem.hSetValues(2, lSrcFileItem.hGetItemDefVers().hGetSpace(), lSrcFileItem.hGetItemDefVers().hGetCode());
            fWsp.hListItemDefs(lItemPointers, lReqPointerItem, null);
            // Same default plan as hCopyFrom: the source item URI maps to this entry's URI.
            if(pTransformer == null) pTransformer = new HRenamingPlanItem(lSrcFileItem.hGetItemDefVers().getUri(), null, HQCode.hGetUri(fSpace, fCode), null);
            
            for(int lPos = 0; lPos < lItemPointers.size(); lPos ++) {
              InputStream lSrcStream = null;
              HStreamHandler lDestStreamHandler = null;
              try {
                HItemDef lPointerItemDef = lItemPointers.get(lPos);
                // A pointer whose type cannot be resolved from fUriSs is left unchanged.
                IHItemType lPointerItemType = fWsp.hGetItemType(lPointerItemDef.fUriSs);
                if(lPointerItemType != null) {
                  IHModuleRename lModuleRename = lPointerItemType.hGetModuleRename();
                  lSrcStream = fWsp.hGetRepository().hGetContentAccess().hReadStream(lPointerItemDef, null, null, null);
                  // The pointer's own node is passed in both node positions, and the rewritten
                  // content is saved back into that same item definition.
                  IByteStream lDestStream = lModuleRename.applyRenamingPlanOnStream(pTransformer, fWsp.findNodeByUri(lPointerItemDef.getUri()), lSrcStream, fWsp.findNodeByUri(lPointerItemDef.getUri()));
                  lDestStreamHandler = new HStreamHandler(lDestStream.getInputStream(true));
                  IUser lUser = pDialog.hGetUser();
                  lPointerItemType.hGetModuleSave().hSaveItem(lPointerItemDef, null, lDestStreamHandler, (lUser != null)?lUser.getAccount():null, ((IContextBdp)pDialog.hGetContext()).getClientId(), null);
                }
              } catch(Exception e) {
                // A failing pointer is logged and the loop continues with the next one, so pointer
                // rewrites do not stop the move.
                HLogMgr.hPublishException(e, "Echec au recalcul du contenu d'un item pointeur d'un item renommé.");
              } finally {
                if(lSrcStream != null) try {lSrcStream.close(); } catch (Exception e2) {}
                if(lDestStreamHandler != null) lDestStreamHandler.hCloseAndPurgeCache();
              }
            }
          }
        }
        // The move's result is the source's removal status, not the copy's 204.
        lReturn = pSource.hRemove(pResultParent, pDialog);
      }
    }
    return lReturn;
  }
  
  public final int xWriteItem(HStreamHandler pStreamHandler, IHDialog pDialog) throws Exception {
    // The method is final, so subclasses cannot override it. Content instead goes through the
    // HFileItem that the files module creates in hWriteStream and hCopyFrom.
    throw HLogMgr.hNewException("Impossible d'envoyer un flux dans un file non identifié.");
  }
  
  // //////////////////////////////////////////////////////
  //
  // Divers
  //
  // //////////////////////////////////////////////////////

  public int hGetLevelErrors() throws Exception {
    return 1;
  }


  public String hGetVersion() throws Exception {
    return null;
  }
  public IHModuleFiles hGetModuleFiles() throws Exception {
    // The copy paths use the created destination's files module instead of this one.
    return null;
  }

  public boolean equals(Object pObj) {
    try {
      // Same rule as the other IHFile classes here: paths match ignoring case, and any exception
      // gives false.
      return pObj instanceof IHFile && ((IHFile)pObj).hGetPath().equalsIgnoreCase(hGetPath());
    } catch (Exception e) {
      return false;
    }
  }

  public String hGetName() throws Exception {
    // Returns the code, not the last path segment, so the name can differ from the tail of fUri.
    return fCode;
  }

  public int hChangeCasse (String pNewName, WResultatCopyMoveDel pResultParent, IHDialog pDialog) throws Exception {
    return 409;
  }
}
