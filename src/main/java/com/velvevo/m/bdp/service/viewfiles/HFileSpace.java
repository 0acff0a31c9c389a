/*
 * Represents one space of a workspace as a folder-like node whose operations answer with HTTP
 * status codes. Whether the space exists is cached in fStatus and checked against the workspace
 * only when first needed. Listing returns child spaces as new HFileSpace nodes, followed by item
 * nodes built by each item type's files module. Copy removes and recreates the target, then
 * recurses into the children, recording rejected names in the shared result. Move copies, re-saves
 * pointer items of the old space that lie outside the new one, and deletes the source only when no
 * response was recorded.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.context.IContextBdp;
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
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.IHStream;

import eu.velvevo.fw.stream.bytes.IByteStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class HFileSpace implements IHFile{
  
  protected IHWorkspace fWsp = null;
  protected String fSpace = null;
  /**
   * Built by hGetPath on first use and never reset, since this class never reassigns fWsp or
   * fSpace.
   */
  protected String fUri = null;
  
  /**
   * -99 means not yet checked; hGetStatus turns it into 2 (space declared) or -1, and hWriteStream
   * and hRemove update it.
   */
  protected int fStatus = -99;
  
  public HFileSpace(IHWorkspace wsp, String space, int status){
    fWsp = wsp;
    fSpace = space;
    fStatus = status;
  }
  
  public int hGetStatus() throws Exception{
    // The workspace is asked only once, so a space declared or removed elsewhere later is not seen
    // by this instance.
    if(fStatus == -99){
      if (fWsp.hIsSpaceDeclared(fSpace, null))
        fStatus = 2;
      else
        fStatus = -1;
    }
    return fStatus;
  }
  
  public String hGetPath() throws Exception {
    // Example: workspace code W and space a/b give /W/a/b.
    if (fUri == null) 
      fUri = "/" + fWsp.hGetCodeWorkspace() + "/" + fSpace;
    return fUri;
  }

  public Date hGetModifDate() throws Exception {
    return null;
  }

  public long hGetContentLength() throws Exception {
    return 0;
  }

  public IHStream hReadStream(IHDialog aDialog) throws Exception {
    return null;
  }
  
  public List hFindChilds(IHDialog aDialog) throws Exception {
    // One list serves both passes: space names are first replaced in place by HFileSpace nodes,
    // then hListItemDefVersRes appends the items and returns their count, which marks where they
    // start.
    List lFiles = new ArrayList();
    fWsp.hListSpaces(lFiles, fSpace, null);
    for(int alChilds = 0; alChilds < lFiles.size(); alChilds++){
      String lSpace = (String) lFiles.get(alChilds); 
      lFiles.set(alChilds, new HFileSpace(fWsp, lSpace, 2));
    }
    IHReqItemBySpace lReqSpace = (IHReqItemBySpace) fWsp.hGetRepository().hCreateReqItem(IHReqItemBySpace.class);
    lReqSpace.hSetValues(fSpace, false);
    int lNbItems = fWsp.hListItemDefVersRes(lFiles, lReqSpace, null);
    // The module code comes from the calling service, so aDialog must be an HSDialog whose service
    // is a WServiceViewFiles, or the casts fail.
    String lCodeModule = ((WServiceViewFiles) ((HSDialog) aDialog).hGetService()).hGetCodeModule().getString(aDialog, ((HSDialog) aDialog).hGetService(), null);
    IHItemType lAccesBase = null;
    IHModuleFiles lModFiles = null;
    // The index only advances when an item is replaced; a removal shifts the next item into slot i
    // and shrinks the bound. Example: with 3 spaces and 2 items it visits 3 and 4, and if item 3
    // is dropped the other moves to 3.
    for(int i = lFiles.size()-lNbItems; i < lFiles.size();){
      HItemDefVersRes lItemVRes = (HItemDefVersRes) lFiles.get(i);
      // Any failure to get the type, or a module that is not an IHModuleFiles, leaves lModFiles
      // null, so that item is dropped from the listing.
      try{
        lAccesBase = fWsp.hGetItemType(lItemVRes.fUriSs);
        lModFiles = (IHModuleFiles) lAccesBase.hGetModule(lCodeModule);
      }catch(Exception e){
        lModFiles = null;
      }
      if(lModFiles != null){
        IHFile lFileNt = lModFiles.hCreateFileFromServer(lItemVRes, null);
        lFiles.set(i, lFileNt);
        i++;
      }
      else{
        //L'element suivant prend la place de l'element retire
        lFiles.remove(i);
      }
    }
    return lFiles;
  }

  public int hWriteStream(InputStream aInput, IHDialog aDialog) throws Exception {
    // Only an empty space can be created: an existing space answers 204 unchanged, a body answers
    // 403 and a refused declaration answers 401.
    int lHttpRetour = HttpServletResponse.SC_NO_CONTENT;
    if(hGetStatus() != 2){
      if(aInput == null){
        // Missing ancestors are declared from the nearest parent upward until one exists; for
        // a/b/c with nothing declared this declares a/b, then a, then a/b/c itself. A slash at
        // position 0 is not taken as a parent boundary.
        int lPosSlash = fSpace.lastIndexOf('/');
        if(lPosSlash > 0){
          String lSpacePere = fSpace.substring(0,lPosSlash);
          while(!fWsp.hIsSpaceDeclared(lSpacePere, null)){
            fWsp.hDeclareSpace(lSpacePere, null);
            lPosSlash = lSpacePere.lastIndexOf('/');
            if(lPosSlash > 0)
              lSpacePere = lSpacePere.substring(0,lPosSlash);
            else
              break;
          }
        }
        // The parent declarations above are outside this try, so their exceptions propagate; here
        // only WNotAllowedException becomes 401, and fStatus becomes 2 only if the declaration
        // succeeds.
        try{
          fWsp.hDeclareSpace(fSpace, null);
          fStatus = 2;
        }catch(WNotAllowedException eWNA){
          lHttpRetour = HttpServletResponse.SC_UNAUTHORIZED;
        }
      }else
        lHttpRetour = HttpServletResponse.SC_FORBIDDEN;
    }
    return lHttpRetour;
  }

  public int hRemove(WResultatCopyMoveDel aResultat, IHDialog aDialog) throws Exception {
    // A false result yields 403 and WNotAllowedException yields 401; fStatus becomes -1 only on
    // success.
    try{
      if(!fWsp.hRemoveSpace(fSpace, null)){
        return HttpServletResponse.SC_FORBIDDEN;
      }
    }catch(WNotAllowedException e){
      return HttpServletResponse.SC_UNAUTHORIZED;
    }
    fStatus = -1;
    return HttpServletResponse.SC_NO_CONTENT;
  }

  public int hCopyFrom(IHFile aResource, WResultatCopyMoveDel aResultat, IHDialog aDialog, IHRenamingPlan aRenamingPlan) throws Exception {
    int lStatus;
    // Returns 409 when the source does not exist. lHttpRetour reports only this level: child
    // failures go into aResultat instead.
    int lHttpRetour = HttpServletResponse.SC_FORBIDDEN;

    //On ne supporte pas la copie d'une ressource non existante 
    if(aResource.hGetStatus() != 2)
      return HttpServletResponse.SC_CONFLICT;
    //Ecrasement du noeud courant s'il existe
    lHttpRetour=HttpServletResponse.SC_NO_CONTENT;
    if(hGetStatus() == 2){
      //Appel de la suppression
      lHttpRetour = hRemove(aResultat, aDialog);
    }
    //Creation du noeud
    if(lHttpRetour==HttpServletResponse.SC_NO_CONTENT)
      lHttpRetour = hWriteStream(null, aDialog);
    //Si le renamingplan est nul (et que c'est un space) , on le remplace.
    if((aRenamingPlan == null) && aResource instanceof HFileSpace)
      aRenamingPlan = new HRenamingPlanSpace(((HFileSpace) aResource).fWsp.findNodeByUri("/" + ((HFileSpace) aResource).fSpace), fWsp.findNodeByUri("/" + this.fSpace));
    if(lHttpRetour==HttpServletResponse.SC_NO_CONTENT){
      //Appel de la copie des enfants
      List lEnfants = aResource.hFindChilds(aDialog);
      for(int i=0; i<lEnfants.size(); i++){
        IHFile lChild = (IHFile) lEnfants.get(i);
        IHFile lNeChild = null; 
        // A child space keeps its last segment: copying x/y into t tries t/y, which must pass
        // hValidSpace.
        if(lChild instanceof HFileSpace){
          String lPathReel = ((HFileSpace) lChild).fSpace;
          int lPosSlash = lPathReel.lastIndexOf('/');
          String lSpaceTest = fSpace.concat(lPosSlash>=0?lPathReel.substring(lPosSlash):lPathReel);
          lStatus = HQCode.hValidSpace(lSpaceTest, false);
          if(lStatus == 0)              
            lNeChild = new HFileSpace(fWsp, lSpaceTest, -1);
          else{
            // A rejected name is reported for its child path with 403 and that child is skipped,
            // while the other children are still copied.
            String lPathRep = this.hGetPath() + "/" + lChild.hGetName();
            HResponseCopyMoveDel lResponse = new HResponseCopyMoveDel(lPathRep, HttpServletResponse.SC_FORBIDDEN);
            lResponse.hSetDesc("Le nom de cet espace contient des caract\u00e8res interdits.");
            aResultat.hAddResponse(lResponse);
          }
        }else{
          // For other children the last path segment decides. With a dot, the child becomes an
          // HFileItemUnknown checked by hValidCode; for example /W/s/doc.xml gives this path plus
          // /doc.xml and code doc.xml. Without a dot, it is copied as a space only if the child
          // exists.
          String lPathChild = lChild.hGetPath();
          int lPosSlash = lPathChild.lastIndexOf('/');
          int lPosPoint = lPathChild.indexOf('.',lPosSlash+1);
          if(lPosPoint >= 0){
            String lNePathReel = hGetPath().concat(lPathChild.substring(lPosSlash));
            String lNeSpace = lPathChild.substring(lPosSlash+1);
            lStatus = HQCode.hValidCode(lNeSpace, false);
            if(lStatus == 0)              
              lNeChild = new HFileItemUnknown(fWsp, lNePathReel, fSpace, lNeSpace);
            else{
              HResponseCopyMoveDel lResponse = new HResponseCopyMoveDel(lNePathReel, HttpServletResponse.SC_FORBIDDEN);
              lResponse.hSetDesc("Le nom de ce fichier contient des caract\u00e8res interdits.");
              aResultat.hAddResponse(lResponse);
            }
          }
          else
            if(lChild.hGetStatus() == 2){
              String lNePathReel = fSpace+'/'+lPathChild.substring(lPosSlash+1);
              lNeChild = new HFileSpace(fWsp, lNePathReel, -1);
            }else{
              String lNePathRep = hGetPath().concat(lPathChild.substring(lPosSlash));
              HResponseCopyMoveDel lResponse = new HResponseCopyMoveDel(lNePathRep, HttpServletResponse.SC_FORBIDDEN);
              lResponse.hSetDesc("Le nom de ce fichier ne contient pas de point. Il ne peut \u00eatre enregistr\u00e9 comme un item de l'espace.");
              aResultat.hAddResponse(lResponse);
            }
        }
        if(lNeChild != null){
          lNeChild.hCopyFrom(lChild, aResultat, aDialog, aRenamingPlan);
        }
      }
    }
    return lHttpRetour;
  }
  
  public int hMoveFrom(IHFile aResource, WResultatCopyMoveDel aResultat, IHDialog aDialog, IHRenamingPlan aRenamingPlan) throws Exception {
    // The source is removed at the end only when the copy answered 204 and aResultat holds no
    // response, including responses recorded before this call.
    int lReponse = this.hCopyFrom(aResource, aResultat, aDialog, aRenamingPlan);
    // Pointer recalculation runs only for a space moved within the same workspace.
    if (lReponse == HttpServletResponse.SC_NO_CONTENT && aResultat.hCountResponses() == 0 && aResource instanceof HFileSpace && ((HFileSpace)aResource).fWsp == fWsp) {
      String lOldSpace = ((HFileSpace)aResource).fSpace;
      if (aRenamingPlan == null) {
        aRenamingPlan = new HRenamingPlanSpace(fWsp.findNodeByUri("/" + lOldSpace), fWsp.findNodeByUri("/" + this.fSpace));
      } 
      // Recalcul du contenu des items pointeurs de l'ancien espace situes hors du nouvel espace.
      List lListPointeurs = new ArrayList();
      // Two queries on the old space, with modes 1 and 2, fill one list of pointer items. If the
      // repository returns no request object, the whole step is skipped.
      IHReqItemPointer lRequest = (IHReqItemPointer) fWsp.hGetRepository().hCreateReqItem(IHReqItemPointer.class);
      if (lRequest != null) {
        lRequest.hSetValues(1, lOldSpace, null);
        fWsp.hListItemDefs(lListPointeurs, lRequest, null);
        lRequest.hSetValues(2, lOldSpace, null);
        fWsp.hListItemDefs(lListPointeurs, lRequest, null);
        for (int i=0; i<lListPointeurs.size(); i++) {
          IHItemType lItemType = null;
          HStreamHandler lStreamHd = null;
          InputStream lInputStr = null;
          try {
            HItemDef lItemDef = (HItemDef) lListPointeurs.get(i);
            // The prefix test plus the separator check skip items in this space or its subspaces.
            // With fSpace t, items in t and t/u are skipped, while an item in tx is processed.
            if (!lItemDef.hGetSpace().startsWith(this.fSpace) || (this.fSpace.length()!=lItemDef.hGetSpace().length() && lItemDef.hGetSpace().charAt(this.fSpace.length())!='/')) {
              // L'item n'est pas dans this.fSpace
              lItemType = fWsp.hGetItemType(lItemDef.fUriSs);
              if (lItemType != null) {
                //Gestion du module de renaming
                IHModuleRename lModRename = lItemType.hGetModuleRename();
                // With a rename module, the stored content is rewritten through the renaming plan
                // before being saved again; otherwise the unchanged content is saved again.
                if (lModRename != null) {
                    lInputStr = fWsp.hGetRepository().hGetContentAccess().hReadStream(lItemDef, null, null, null);
                    IByteStream lStreamFiltre = lModRename.applyRenamingPlanOnStream(aRenamingPlan, fWsp.findNodeByUri(lItemDef.getUri()), lInputStr, fWsp.findNodeByUri(lItemDef.getUri()));
                    lStreamHd = new HStreamHandler(lStreamFiltre.getInputStream(true));
                    try{
                      IUser lUser = aDialog.hGetUser();
                      lItemType.hGetModuleSave().hSaveItem(lItemDef, null, lStreamHd, (lUser != null) ? lUser.getAccount() : null , ((IContextBdp)aDialog.hGetContext()).getClientId(), null);
                    } finally {
                      lStreamHd.hCloseAndPurgeCache();
                    }
                } else {
                  lInputStr = fWsp.hGetRepository().hGetContentAccess().hReadStream(lItemDef, null, null, null);
                  lStreamHd = lInputStr != null ? new HStreamHandler(lInputStr) : null;
                  try{
                    IUser lUser = aDialog.hGetUser();
                    lItemType.hGetModuleSave().hSaveItem(lItemDef, null, lStreamHd, (lUser != null) ? lUser.getAccount() : null , ((IContextBdp)aDialog.hGetContext()).getClientId(), null);
                  } finally {
                    if(lStreamHd != null){
                      lStreamHd.hCloseAndPurgeCache();
                    }
                  }
                }
              }
            }
          } catch(Exception e) {
            // A failure on one pointer item is logged and the loop goes on to the next, so the
            // move still completes.
            HLogMgr.hPublishException(e, "Echec au recalcul du contenu d'un item pointeur d'un item renomm\u00e9.");
          } finally {
            // Closes whatever an exception left open; close errors are ignored because the stream
            // may already be closed.
            if(lInputStr != null) {
              try {
                lInputStr.close();
              } catch (Exception e) {
                //Flux peut-etre deja ferme.
              }
            }
            if(lStreamHd != null){
              lStreamHd.hCloseAndPurgeCache();
            }
          }
        }
      }
    }
    if (lReponse == HttpServletResponse.SC_NO_CONTENT && aResultat.hCountResponses() == 0) {
      lReponse = aResource.hRemove(aResultat, aDialog);
    }
    return lReponse;
    
  }
  
  public int hGetLevelErrors() throws Exception{
    return 1;
  }
  
  public String hGetVersion() throws Exception{
    return null;
  }
  
  public String hGetSpace() throws Exception{
    return fSpace;
  }

  /**
   * Equality compares paths ignoring case, across any IHFile implementation; a failing path lookup
   * counts as not equal.
   */
  public boolean equals(Object ahFile){
    try {
      return (ahFile instanceof IHFile)?((IHFile)ahFile).hGetPath().equalsIgnoreCase(this.hGetPath()):false;
    } catch (Exception e) {
      return false;
    }
  }
  public String hGetName() throws Exception{
    // a/b gives b; a space without a slash is returned whole.
    int lPosSlash = fSpace.lastIndexOf('/');
    return lPosSlash>=0?fSpace.substring(lPosSlash+1):fSpace;
  }
  
  public int hChangeCasse(String aNouveauNom, WResultatCopyMoveDel aResultat, IHDialog aDialog)throws Exception {
    // Renaming by case change is never allowed for spaces.
    return HttpServletResponse.SC_FORBIDDEN;
  }
  
  public IHItemDefVers hGetItemDefVers(){
    return null;
  }

  public IHItemType hGetItemType(){
    return null;
  }
  
  public String hGetUriRes()
  {
    return null;
  }
  
}
