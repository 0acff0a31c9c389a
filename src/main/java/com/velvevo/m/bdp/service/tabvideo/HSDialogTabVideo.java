/*
 * Resolves a video item for the "TabEdit" and "WinSelect" actions and passes every other action to
 * the parent dialog. The parameter is parsed as workspace/space/code, and the item is looked up in
 * that workspace. For a live item it builds the item's folder URL from the file-viewing service,
 * then scans the item's resource URIs for a description resource and a media resource. The results
 * sit in fields that the result page reads through the getters, and the action decides which page
 * is returned.
 */
package com.velvevo.m.bdp.service.tabvideo;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.m.bdp.module.save.mp7.HModuleSaveMp7;
import com.velvevo.m.bdp.service.viewfiles.WServiceViewFiles;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

public class HSDialogTabVideo extends HSDialog {
  
  /**
   * Class-wide timer; the execute method wraps its run in a "total" begin/end pair and checks for
   * null first, since registration may yield none.
   */
  public static HChrono sChrono = HChronoMgr.hRegister(HSDialogTabVideo.class);
  
  public static final String CDACTION_TABEDIT = "TabEdit";
  public static final String CDACTION_WINSELECT = "WinSelect";

	/**
	 * Result page paths are static but not final, so both can be reassigned for every instance.
	 */
	public static String sPageResultatTabEdit = "/serv/tabvideo_edit.jsp";
	public static String sPageResultatWinSelect = "/serv/tabvideo_select.jsp";
  
  protected IHWorkspace fWorkspace = null;
  protected String fPageResultat = sPageResultatTabEdit;
  protected HItemDef fItem = null;
  protected IHItemType fItemType = null;
  protected String fFilePathMedia = null;
  protected String fUrlMp7 = null;
  protected String fUriResMedia = null;
  protected String fUrlFolderImages = null;
  /**
   * Set to true when the item has no description resource and a default description URL is built
   * instead.
   */
  protected boolean fIsDescMp7New = false;

  public HSDialogTabVideo(WServiceTabVideo pService) {
    super(pService);
  }
  
  @Override
  public final Object hGetPageResultat() {
    return fPageResultat;
  }
  
  public final IHWorkspace hGetWorkspace() { return fWorkspace; }
  public final HItemDef hGetItem() { return fItem; }
  public final String hGetFilePathMedia() { return fFilePathMedia; }
  public final String hGetUrlMp7() { return fUrlMp7; }
  public final boolean hIsDescMp7New() { return fIsDescMp7New; }
  public final String hGetUrlFolderImages() { return fUrlFolderImages; }

  @Override
  protected final String wGetDefaultCdAction() {
    return CDACTION_TABEDIT;
  }
  
  @Override
  protected final IHDialog xExecute() throws Exception {
    if (sChrono != null) sChrono.hBegin("total");
    IHDialog vResult = this;
    String vCdAction = hGetCdAction();
    if (!vCdAction.equals(CDACTION_TABEDIT)
      && !vCdAction.equals(CDACTION_WINSELECT)) {
      vResult = super.xExecute();
    } else {
      // On recherche l'item
      String vParam = hGetParam();
      // The parameter is expected as "workspace/space/code", for example "w1/docs/clip", which
      // gives workspace "w1", space "docs" and code "clip".
      int vOffset = vParam.indexOf('/');
      if (vOffset > 0) {
        // On lit le workspace
        String vWsp = vParam.substring(0, vOffset);
        fWorkspace = ((WServiceTabVideo)fService).hGetRepository(this).hGetWorkspace(vWsp, false);
        if (fWorkspace == null)
          throw HLogMgr.hNewException("Le workspace '"+vWsp+"' est inconnu.");
      }
      // The second slash is searched after the first one, so the space is the text between the two
      // slashes and the code is everything after the second.
      int vOffset2 = vParam.indexOf('/', vOffset+1);
      String vSpace = vParam.substring(vOffset+1, vOffset2);
      String vCode = vParam.substring(vOffset2+1);
      fItem = fWorkspace.hGetItemDef(vSpace, vCode, null);
      if (fItem != null) {
        // Only items with a positive status are resolved further; otherwise the item type, URLs
        // and media path keep their default values.
        if (fItem.fStatus > 0) {
          fItemType = fWorkspace.hGetItemType(fItem.fUriSs);
          
          // The code of the file-viewing service comes from the data set by the loader's
          // "codeServiceVueWebdav" tag.
          IWService vServiceViewFiles = hGetUnivers().hGetService(((WServiceTabVideo)fService).fCodeServiceViewDav.hGetValue(this, fService, null));
          if (vServiceViewFiles != null) {
            String vUrlRoot = ((WServiceViewFiles)vServiceViewFiles).hGetUrlService().hGetValue(this, vServiceViewFiles, null);
            // This avoids a doubled slash and drops the first character of the item URI. For root
            // "/dav/", workspace "w1" and URI "/docs/clip", the result is "/dav/w1/docs/clip".
            if(vUrlRoot.endsWith("/")){
              fUrlFolderImages = vUrlRoot + fWorkspace.hGetCodeWorkspace() + "/" + fItem.getUri().substring(1);
            }else{
              fUrlFolderImages = vUrlRoot + "/" + fWorkspace.hGetCodeWorkspace() + "/" + fItem.getUri().substring(1);
            }
          } else {
            throw HLogMgr.hNewException("Le service de visualisation des fichiers est inconnu.");
          }
          
          
          IHModuleSave vModuleSave = fItemType.hGetModuleSave();
         
          // Filled with the item's resource URIs; each scan below keeps only the first match.
          List vList = new ArrayList();
          fWorkspace.hGetRepository().hGetContentAccess().hListUriRes(vList, fItem, null, false, null);
          
          // With an Mp7 save module, the module's type code 2 marks the description; otherwise the
          // ".mp7" extension does.
          if (vModuleSave != null && vModuleSave instanceof HModuleSaveMp7) {
            for (int i = 0;i < vList.size();i++) {
              String vUriRes = (String)vList.get(i);
              // 2 : ressource de description mp7
              if (((HModuleSaveMp7)vModuleSave).xGetTypeRes(vUriRes) == 2) {
                fUrlMp7 = vUriRes;
                break;
              }
            }
          }  else {
            for (int i = 0;i < vList.size();i++) {
              String vUriRes = (String)vList.get(i);
              if (vUriRes.endsWith(".mp7")) {
                fUrlMp7 = vUriRes;
                break;
              }
            }
          }
          
          // A found URI is appended to the folder URL; otherwise "/description.mp7" under the
          // folder is used and flagged as new.
          if (fUrlMp7 != null) {
            fUrlMp7 = fUrlFolderImages + fUrlMp7;
          } else {
            fIsDescMp7New = true;
            fUrlMp7 = fUrlFolderImages.concat("/description.mp7");
          }
          
          
          // Same two-way choice for the media: type code 1, or else an ".mpg" or ".mpeg"
          // extension.
          if (vModuleSave != null && vModuleSave instanceof HModuleSaveMp7) {
            for (int i = 0;i < vList.size();i++) {
              String vUriRes = (String)vList.get(i);
              // 1 : ressource media
              if (((HModuleSaveMp7)vModuleSave).xGetTypeRes(vUriRes) == 1) {
                fUriResMedia = vUriRes;
                break;
              }
            }          
          } else {
            for (int i = 0;i < vList.size();i++) {
              String vUriRes = (String)vList.get(i);
              if (vUriRes.endsWith(".mpg") || vUriRes.endsWith(".mpeg")) {
                fUriResMedia = vUriRes;
                break;
              }
            }            
          }
          
          
          // The media file path stays null when no media resource was found.
          if (fUriResMedia != null) {
            fFilePathMedia = fWorkspace.hGetRepository().hGetContentAccess().hGetUrlFileFormat(
                fItem, fUriResMedia, null, null);
          }
        }
      }
      // Reached even when the item is unknown or inactive, so the select page is still chosen for
      // "WinSelect".
      if (vCdAction.equals(CDACTION_WINSELECT))
        fPageResultat = sPageResultatWinSelect;
    }
    if (sChrono != null) sChrono.hEnd("total");
    return vResult;
  }

}
