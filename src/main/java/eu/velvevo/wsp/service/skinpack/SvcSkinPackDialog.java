/*
 * Handles the skin pack service's HTTP dialogs. The command action picks a branch of
 * xExecuteDialog, which checks that action's permission when enhanced security is on and then
 * calls SvcSkinPack. The branch leaves its outcome in fields that SvcSkinPackSender reads back and
 * writes as JSON. Parameters arrive earlier through the setters, which SvcSkinPackReader fills by
 * default. Download and GetSkin instead put a ready HTTP response (a zip, a blob or a 404) in
 * fResult, and getDialogResult returns it in place of the sender. Exceptions in Install, Delete,
 * Download and GetIcon are caught, stored in fError and published rather than thrown.
 */
package eu.velvevo.wsp.service.skinpack;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.util.ZipperSrc;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespError;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.wspsvc.skinset.ISkinSet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SvcSkinPackDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_List = "List";
  public static final String CDACTION_Install = "Install";
  public static final String CDACTION_Delete = "Delete";
  @SafeCdAction
  public static final String CDACTION_Download = "Download";
  @SafeCdAction
  public static final String CDACTION_GetIcon = "GetIcon";
  @SafeCdAction
  public static final String CDACTION_ListSkinsForSkinClass = "ListSkinsForSkinClass";
  @SafeCdAction
  public static final String CDACTION_ListSkinClassesForWspType = "ListSkinClassesForWspType";
  @SafeCdAction
  public static final String CDACTION_GetSkin = "GetSkin";

  /**
   * Request body that only Install reads.
   */
  protected InputStream fParamStream;
  protected String fParamId;
  protected String fParamWspTypeKey;
  /**
   * Stays null unless a version parameter was sent, and serves as both bounds of the wsp type
   * lookup.
   */
  protected ScVersion fParamVersion;
  protected String fParamLang;
  protected List<ISkin> fSkins;
  /**
   * Read directly by the sender. It stays null when no pack or no wsp type is found, and the
   * sender turns that into a 404.
   */
  protected Map<IWspTypeDef, Set<String>> fSkinsClassByWspType;
  protected SkinPack fSkinPack;
  /**
   * When this is non-null, the sender answers 500 whatever the action.
   */
  protected ILogMsg fError;
  /**
   * Prebuilt HTTP response. Once it is set, getDialogResult returns it instead of any sender.
   */
  protected Object fResult;

  public SvcSkinPackDialog(SvcSkinPack pService) {
    super(pService);
  }

  public void setParamStream(InputStream pStream) {
    fParamStream = pStream;
  }

  public void setParamId(String pId) {
    fParamId = pId;
  }

  public void setParamWspTypeKey(String pKeyRes) {
    fParamWspTypeKey = pKeyRes;
  }

  public void setParamVersion(ScVersion pVersion) {
    fParamVersion = pVersion;
  }

  public void setParamLang(String pLang) {
    fParamLang = pLang;
  }

  public ILogMsg getError() {
    return fError;
  }

  /**
   * Asks the service on each call instead of keeping a copy in this dialog.
   */
  public List<SkinPack> getSkinPacks() {
    return ((SvcSkinPack) fService).getSkinPacks();
  }

  public List<ISkin> getSkins() {
    return fSkins;
  }

  public SkinPack getSkinPack() {
    return fSkinPack;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Uses the reader declared in the exec frame if there is one, else the shared
    // SvcSkinPackReader.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcSkinPackReader.SINGLETON;
  }

  @Override
  public final Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A response built by Download or GetSkin wins over a sender declared in the exec frame.
    if (fResult != null) return fResult;
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcSkinPackSender.SINGLETON;
  }

  @Override
  protected final String getDefaultCdAction() {
    // A request that names no action is handled as List.
    return CDACTION_List;
  }

  @Override
  protected final IDialog xExecuteDialog() throws Exception {
    // Every branch returns this dialog except the fallback, which returns whatever the base class
    // gives.
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if (CDACTION_List.equals(vCdAction)) {
      // Checks run only under enhanced security. List does no work here, because the sender
      // fetches the packs itself.
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcSkinPack_Perms.List);
    } else if (CDACTION_Install.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcSkinPack_Perms.Install);
      try {
        // The installed pack is kept so the sender can write it back as JSON.
        fSkinPack = ((SvcSkinPack) fService).installSkinPack(fParamStream);
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
        LogMgr.publishMessage(fError);
      }
    } else if (CDACTION_Delete.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcSkinPack_Perms.Delete);
      try {
        ((SvcSkinPack) fService).deleteSkinPack(fParamId);
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
        LogMgr.publishMessage(fError);
      }
    } else if (CDACTION_Download.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcSkinPack_Perms.Download);
      try {
        SkinPack vSkinPack = ((SvcSkinPack) fService).getSkinPack(fParamId);
        // A pack whose isSystemPack() returns any non-null value gets a 404 instead of a zip. A
        // null pack also ends in a 404, inside buildSkinPack.
        if (vSkinPack != null && vSkinPack.isSystemPack() != null) {
          fResult = new HttpRespError(404);
        } else {
          buildSkinPack(vSkinPack);
        }
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
        LogMgr.publishMessage(fError);
      }
    } else if (CDACTION_GetIcon.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcSkinPack_Perms.GetIcon);
      try {
        fSkinPack = ((SvcSkinPack) fService).getSkinPackByCode(fParam);
        // Throwing lands in the catch below, so a missing pack becomes fError and the sender never
        // reads a null fSkinPack.
        if (fSkinPack == null) throw new ScException("No skinPack found with id : " + fParamId);
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
        LogMgr.publishMessage(fError);
      }
    } else if (CDACTION_ListSkinsForSkinClass.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcSkinPack_Perms.ListSkinsForSkinClass);
      // Gathers from each skin set filled by the service the skin it has for fParam and
      // fParamLang. Sets without one are skipped, so the list can be empty but never null.
      fSkins = new ArrayList<>();
      Map<String, ISkinSet> vWspTypeSkinSets = new HashMap<>();
      ((SvcSkinPack) fService).fillSkinSets(vWspTypeSkinSets);
      for (ISkinSet vSkinPack : vWspTypeSkinSets.values()) {
        ISkin vSkin = ((SkinPack) vSkinPack).getSkin(fParam, fParamLang);
        if (vSkin != null) fSkins.add(vSkin);
      }
    } else if (CDACTION_ListSkinClassesForWspType.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcSkinPack_Perms.ListSkinClassesForWspType);
      SkinPack vSkinPack = ((SvcSkinPack) fService).getSkinPack(getParam());
      if (vSkinPack != null) {
        // With a wspTypeKey, one definition is looked up by key and language with fParamVersion as
        // both version bounds, then wrapped as one element or null. Without a key, the latest
        // definitions are listed.
        List<IWspTypeDef> vWspTypes = fParamWspTypeKey != null
            ? singletonOrNull(((SvcSkinPack) fService).fSvcRepos.getRepository().getPackMgr().findWspTypeDef(fParamWspTypeKey, fParamLang,
                fParamVersion, fParamVersion, false))
            : ((SvcSkinPack) fService).fSvcRepos.getRepository().getPackMgr().findLatestWspTypeDef(true);
        if (vWspTypes != null) {
          fSkinsClassByWspType = new HashMap<>();
          for (IWspTypeDef vWspTypeDef : vWspTypes) {
            // The pack is queried with a WspTypeFake that copies key, lang, version and title from
            // the definition.
            SkinPack.WspTypeFake vWspTypeFake = new SkinPack.WspTypeFake(vWspTypeDef.getKey(), vWspTypeDef.getLang(), vWspTypeDef.getVersion());
            vWspTypeFake.setTitle(vWspTypeDef.getTitle());
            Map<String, SkinPack.SkinClassInPack> vSkins = vSkinPack.getSkins(vWspTypeFake);
            // Keeps only types for which the pack has at least one skin class, each mapped to the
            // key set of the returned map.
            if (vSkins != null && !vSkins.isEmpty()) fSkinsClassByWspType.put(vWspTypeDef, vSkins.keySet());
          }
        }
      }
    } else if (CDACTION_GetSkin.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity())
        getUniverse().checkPermission(SvcSkinPack_Perms.GetSkin);
      SkinPack vPack = ((SvcSkinPack) fService).getSkinPackByCode(fParamId);
      // The 404 stays when the pack or the skin is missing; buildSkin overwrites it.
      fResult = new HttpRespError(404);
      if (vPack != null) {
        ISkin vSkin = vPack.getSkin(fParam, fParamLang);
        if (vSkin != null) buildSkin(vSkin);
      }
    } else {
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  /**
   * Zips the pack's directory through ZipperSrc and names the download from code and version, so
   * code "demo" and version "2" give "demo_2.skinpack". A null pack gives a 404.
   */
  protected void buildSkinPack(SkinPack pPack) throws Exception {
    if (pPack == null) {
      fResult = new HttpRespError(404);
    } else {
      ISrcNode vRoot = FsMiniFactory.newNodeFromCanonicalFile(pPack.fDirPack, true);
      HttpRespGet vResult = new HttpRespGet();
      vResult.setStream(new ZipperSrc(vRoot, null, null));
      vResult.setDownloadNameFile(pPack.getSkinSetCode() + "_" + pPack.getSkinSetVersion() + ".skinpack");
      vResult.setContentType("application/zip");
      long vDate = vRoot.getLastModif();
      // A non-positive last-modified time is sent as 0; for example, -1 becomes 0.
      vResult.setLastModifDate((vDate > 0) ? vDate : 0);
      fResult = vResult;
    }
  }

  /**
   * Puts a single lookup result into the list shape of the other branch, keeping null so the
   * caller can tell that nothing was found.
   */
  private static List<IWspTypeDef> singletonOrNull(IWspTypeDef pDef) {
    return pDef != null ? Collections.singletonList(pDef) : null;
  }

  /**
   * Sends a skin's source. A missing source or a negative content status gives a 404, and any
   * status other than 2 sends the raw blob under the source's own name with no content type set
   * here.
   */
  protected void buildSkin(ISkin pSkin) throws Exception {
    ISrcNode vSrc = pSkin.getSkinSrc();
    int vSt;
    if (vSrc == null || (vSt = vSrc.getContentStatus()) < 0) {
      fResult = new HttpRespError(404);
    } else {
      HttpRespGet vResult = new HttpRespGet();
      // Status 2: the skin source is a folder, sent zipped
      if (vSt == 2) {
        vResult.setStream(new ZipperSrc(vSrc, null, null));
        vResult.setDownloadNameFile(pSkin.getCode() + ".zip");
        vResult.setContentType("application/zip");
      } else {
        vResult.setStream(SrcFeatureStreams.wrapSrcAsBlob(vSrc));
        vResult.setDownloadNameFile(vSrc.getSrcName());
      }
      long vDate = vSrc.getLastModif();
      vResult.setLastModifDate((vDate > 0) ? vDate : 0);
      fResult = vResult;
    }
  }

}
