package eu.velvevo.wsp.service.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.gen.GenStatic;
import eu.velvevo.gen.IGenStatic;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wsp.service.genpropsstored.SvcGenPropsStored;
import eu.velvevo.wsp.service.skinpack.SkinPack;
import eu.velvevo.wsp.service.skinpack.SvcSkinPack;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dialogue du service de génération d'un wsp (param = code du wsp) : l'action GetGenInfo (par
 * défaut) donne l'état de la destination d'une génération statique de l'item fParamRefUri par le
 * générateur fParamCodeGen, sous l'uri de sous-instance fParamUriSubInst ; InstallGenAsSkinPack
 * installe en plus cette destination comme skin pack.
 * <p>La destination est le dossier &lt;item&gt;/&lt;uriSubInst&gt; du dossier de génération du wsp
 * (l'item désigné par son id, son uri sinon, comme les propriétés stockées du service
 * genPropsStored).</p>
 */
public class SvcWspGenDialog extends SvcDialogBase {

  public static final String CDACTION_GetGenInfo = "GetGenInfo";
  public static final String CDACTION_InstallGenAsSkinPack = "InstallGenAsSkinPack";
  public static final String CDACTION_UpdateExtrasInfos = "UpdateExtrasInfos";

  /** Code du service des propriétés de génération stockées. */
  public static final String CODE_SERVICE_GENPROPSSTORED = "genPropsStored";

  /** Nom du fichier des informations complémentaires (json), dans le dossier meta/ de la destination. */
  public static String sExtrasInfosFileName = "meta/~ExtrasInfos.json";

  /**
   * Etat de la destination d'une génération statique.
   */
  public static class InfoGen {
    protected IModuleGen fModuleGen = null;
    protected String fUriSubInst = null;
    protected ISrcNode fDestRoot = null;
    protected int fDestStatus = IGenerator.STATUSDEST_NULL;
    protected String fDestHomePath = null;
    protected String fUriPublication = null;
    protected String fUriFileTrace = null;
    protected Date fLastGen = null;
    protected String fMimeDownload = null;
    /**
     * The generator properties are kept as read; the getters below turn them into strings, with
     * null staying null.
     */
    protected Object fDestMode = null;
    protected Object fDestSkin = null;
    protected Object fDestUser = null;
    protected Object fDestLang = null;
    protected Map<String, String> fStoredGenProps = null;
    protected Map<String, ? extends ISkin> fMapSkins = null;
    protected CharBuffer fExtrasInfosAsJson = null;

    public IModuleGen getModuleGen() {
      return fModuleGen;
    }

    public String getUriSubInst() {
      return fUriSubInst;
    }

    public ISrcNode getDestRoot() {
      return fDestRoot;
    }

    public int getDestStatus() {
      return fDestStatus;
    }

    public String getDestHomePath() {
      return fDestHomePath;
    }

    public String getUriPublication() {
      return fUriPublication;
    }

    public String getUriFileTrace() {
      return fUriFileTrace;
    }

    public Date getLastGen() {
      return fLastGen;
    }

    public String getMimeDownload() {
      return fMimeDownload;
    }

    public String getDestMode() {
      return fDestMode != null ? fDestMode.toString() : null;
    }

    public String getDestSkin() {
      return fDestSkin != null ? fDestSkin.toString() : null;
    }

    public String getDestUser() {
      return fDestUser != null ? fDestUser.toString() : null;
    }

    public String getDestLang() {
      return fDestLang != null ? fDestLang.toString() : null;
    }

    public Map<String, String> getStoredGenProps() {
      return fStoredGenProps;
    }

    public Map<String, ? extends ISkin> getMapSkins() {
      return fMapSkins;
    }

    public CharBuffer getExtrasInfosAsJson() {
      return fExtrasInfosAsJson;
    }
  }

  /** Paramètre d'entrée : refUri de l'item racine de la génération. */
  protected String fParamRefUri;

  /** Paramètre d'entrée : code du générateur (module "gen_" + code). */
  protected String fParamCodeGen;

  /** Paramètre d'entrée : uri de la sous-instance de génération, le code du générateur par défaut. */
  protected String fParamUriSubInst;

  /** Paramètre d'entrée de UpdateExtrasInfos : les informations complémentaires (json). */
  protected InputStream fParamExtrasInfos;

  protected IHWorkspace fWorkspace;

  protected InfoGen fInfoGen;

  /** Skin packs installés depuis la génération, par code d'univers. */
  protected Map<String, SkinPack> fTargets;

  protected ILogMsg fError;

  public SvcWspGenDialog(SvcWspBase pService) {
    super(pService);
  }

  public void setParamRefUri(String pRefUri) {
    fParamRefUri = pRefUri;
  }

  public void setParamCodeGen(String pCodeGen) {
    fParamCodeGen = pCodeGen;
  }

  public void setParamUriSubInst(String pUriSubInst) {
    fParamUriSubInst = pUriSubInst;
  }

  public void setParamExtrasInfos(InputStream pExtrasInfos) {
    fParamExtrasInfos = pExtrasInfos;
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public InfoGen getInfoGen() {
    return fInfoGen;
  }

  public Map<String, SkinPack> getTargets() {
    return fTargets;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetGenInfo;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // Other actions go to the base dialog, without the workspace and item lookups below.
    if (!CDACTION_GetGenInfo.equals(vCdAction) && !CDACTION_InstallGenAsSkinPack.equals(vCdAction) && !CDACTION_UpdateExtrasInfos.equals(vCdAction)) {
      return super.xExecuteDialog();
    }
    try {
      String vWspCode = getParam();
      fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(vWspCode, true);
      if (fWorkspace == null) throw LogMgr.newException("Workspace '%s' unknown.", vWspCode);
      ISrcNode vSrc = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fParamRefUri);
      // A missing item and an item whose content status is not 1 give the same "unknown" error.
      if (vSrc == null || vSrc.getContentStatus() != 1) throw LogMgr.newException("Item '%s' unknown in workspace '%s'.", fParamRefUri, vWspCode);
      // Each action is checked against its own permission, on the item node, before anything is
      // read or written.
      fWorkspace.checkPermission(CDACTION_GetGenInfo.equals(vCdAction) ? SvcWspGen_Perms.GetGenInfo
          : CDACTION_UpdateExtrasInfos.equals(vCdAction) ? SvcWspGen_Perms.UpdateExtrasInfos : SvcWspGen_Perms.InstallGenAsSkinPack, vSrc);
      IItemDef vItemDef = vSrc.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
      IItemType vItemType = vItemDef != null ? vItemDef.getItemType() : null;
      // A null fParamCodeGen makes concat throw, and that ends up in fError like the other
      // failures.
      IModuleGen vModule = vItemType != null ? (IModuleGen) vItemType.getSgnModule("gen_".concat(fParamCodeGen), vItemDef.getSignature()) : null;
      // Created before the module test, so once the item is found callers always get an InfoGen.
      // It stays empty when the item has no such generator.
      fInfoGen = new InfoGen();
      // Sans module de génération, l'état reste vide et rien n'est installé.
      if (vModule != null) {
        xFillInfoGen(fInfoGen, vModule, vSrc);
        if (CDACTION_InstallGenAsSkinPack.equals(vCdAction)) fTargets = xInstallAsSkinPack(vModule);
        else if (CDACTION_UpdateExtrasInfos.equals(vCdAction)) xWriteExtrasInfos();
      }
    } catch (Exception e) {
      // Every failure becomes fError and the dialog still returns itself. fInfoGen stays null when
      // the failure comes before it is set.
      fError = LogMgr.getMessage(e);
    }
    return this;
  }

  /** Remplace le fichier des informations complémentaires de la destination par fParamExtrasInfos. */
  protected void xWriteExtrasInfos() throws Exception {
    // Writing needs the destination root found by xFillInfoGen.
    if (fInfoGen.fDestRoot == null) throw LogMgr.newException("No destination for generator '%s'.", fParamCodeGen);
    ISrcContent vExtras = SrcFeaturePaths.findContentByPath(fInfoGen.fDestRoot, sExtrasInfosFileName, false);
    // The request body is copied as is; the output is closed even when the copy fails.
    try (OutputStream vOut = vExtras.newOutputStream(true)) {
      fParamExtrasInfos.transferTo(vOut);
    }
  }

  /**
   * Installe la destination, en un flux (propriété "destination.onestream.builder" du générateur),
   * comme skin pack du service skinPack de l'univers ; rien n'est installé si la dernière génération
   * n'a pas abouti (statuts 2 et 3) ou si la destination ne se donne pas en un flux.
   */
  protected Map<String, SkinPack> xInstallAsSkinPack(IModuleGen pModule) throws Exception {
    // An empty map, never null, is returned when nothing is installed. Otherwise it holds one
    // entry keyed by the universe code.
    Map<String, SkinPack> vTargets = new LinkedHashMap<String, SkinPack>();
    Object vSvc = hGetUnivers().hGetService(SvcSkinPack.SVCCODE_skinPack);
    int vStatus = fInfoGen.fDestStatus;
    // The status is the one read by xFillInfoGen, so that method must run first.
    if (!(vSvc instanceof SvcSkinPack) || (vStatus != IGenerator.STATUSDEST_OK && vStatus != IGenerator.STATUSDEST_WARNING)) return vTargets;
    // The generator comes from the module's pool and goes back to it in finally, even when the
    // install fails.
    IGenStatic vGen = pModule.popStaticGenerator(fWorkspace);
    try {
      // The destination root must be set before asking for the one-stream form.
      vGen.setDestRoot(fInfoGen.fDestRoot);
      IByteStream vStream = vGen.getDestOneStream(this);
      // A null stream means the destination has no one-stream form, and nothing is installed.
      if (vStream != null) {
        try (InputStream vIn = vStream.getInputStream(true)) {
          vTargets.put(hGetUnivers().hGetCode(), ((SvcSkinPack) vSvc).installSkinPack(vIn));
        }
      }
    } finally {
      pModule.freeGenerator(vGen);
    }
    return vTargets;
  }

  /**
   * Lit l'état de la destination par un générateur statique du module, rendu au module ensuite
   * (comme la génération d'un onglet de prescription).
   */
  protected void xFillInfoGen(InfoGen pInfo, IModuleGen pModule, ISrcNode pRootGen) throws Exception {
    pInfo.fModuleGen = pModule;
    // Without uriSubInst, the generator code serves as the sub-instance, for the path and for the
    // stored properties.
    pInfo.fUriSubInst = fParamUriSubInst != null ? fParamUriSubInst : fParamCodeGen;
    String vId = SrcFeatureIds.getSrcId(pRootGen);
    // Example: id value "abc" with sub-instance "web" gives "/abc/web". With no id, srcUri
    // "/dir/item.xml" gives "/dir/item.xml/web": the leading slash is dropped and then added back.
    String vUriDest = "/" + (vId != null ? SrcFeatureIds.extractIdValueFromSrcId(vId) : pRootGen.getSrcUri().substring(1)) + "/" + pInfo.fUriSubInst;
    // This can be null; the extras read below tests for it.
    ISrcNode vDestRoot = fWorkspace.hGetFolderGeneration().findNodeByUri(vUriDest);
    IGenStatic vGen = pModule.popStaticGenerator(fWorkspace);
    try {
      vGen.setDestRoot(vDestRoot);
      pInfo.fDestRoot = vDestRoot;
      pInfo.fDestStatus = vGen.getDestStatus();
      pInfo.fDestHomePath = vGen.getDestHomePath();
      // Example: "/abc/web" with home path "index.html" gives "/abc/web/index.html".
      if (pInfo.fDestHomePath != null) pInfo.fUriPublication = vUriDest + "/" + pInfo.fDestHomePath;
      // Les traces dès le statut 3 (warning), la date de la dernière génération et le type du
      // téléchargement pour les statuts 2 et 3.
      ISrcContent vTrace = vGen.getTraceSrc();
      // Set for any status from WARNING up. The path is the generator's trace file property, or
      // GenStatic.sTraceFileName when that property is absent.
      if (pInfo.fDestStatus >= IGenerator.STATUSDEST_WARNING) {
        Object vTracePath = vGen.getProperty(GenStatic.KEYPROPERTY_DESTTRACEFILE);
        pInfo.fUriFileTrace = vUriDest + "/" + (vTracePath != null ? vTracePath : GenStatic.sTraceFileName);
      }
      // The date is the trace file's last modification. It is set only when that file exists with
      // content status 1.
      if ((pInfo.fDestStatus == IGenerator.STATUSDEST_OK || pInfo.fDestStatus == IGenerator.STATUSDEST_WARNING) && vTrace != null && vTrace.getContentStatus() == 1) {
        pInfo.fLastGen = new Date(vTrace.getLastModif());
        Object vBuilder = vGen.getProperty(GenStatic.KEYPROPERTY_DESTSONESTREAM_BUILDER);
        // Only a one-stream builder starting with "zip:" gives a download type; any other builder
        // leaves it null.
        if (vBuilder != null && vBuilder.toString().startsWith("zip:")) pInfo.fMimeDownload = "application/zip";
      }
      pInfo.fDestMode = vGen.getProperty("mode");
      pInfo.fDestSkin = vGen.getProperty("skin");
      pInfo.fDestUser = vGen.getProperty("user");
      pInfo.fDestLang = vGen.getProperty("lang");
    } finally {
      // The generator goes back to the pool before the skins and extras are read.
      pModule.freeGenerator(vGen);
    }
    Map<String, ISkin> vSkins = new LinkedHashMap<String, ISkin>();
    // Skins are keyed by code in the module's order; a later skin with the same code replaces the
    // earlier one.
    for (ISkin vSkin : pModule.getSkins(fWorkspace)) vSkins.put(vSkin.getCode(), vSkin);
    pInfo.fMapSkins = vSkins;
    ISrcContent vExtras = vDestRoot != null ? SrcFeaturePaths.findContentByPath(vDestRoot, sExtrasInfosFileName, false) : null;
    if (vExtras != null && vExtras.getContentStatus() == 1) {
      try (InputStream vIn = vExtras.newInputStream(false)) {
        // The whole extras file is read as UTF-8 text.
        pInfo.fExtrasInfosAsJson = CharBuffer.wrap(new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    // Uses the resolved sub-instance, so the generator-code default applies here too.
    pInfo.fStoredGenProps = xReadStoredGenProps(pRootGen, pInfo.fUriSubInst);
  }

  /** Propriétés de génération stockées par le service genPropsStored, null s'il n'y en a pas. */
  @SuppressWarnings("unchecked")
  protected Map<String, String> xReadStoredGenProps(ISrcNode pRootGen, String pCodeGenStack) throws Exception {
    Object vSvc = hGetUnivers().hGetService(CODE_SERVICE_GENPROPSSTORED);
    // No genPropsStored service, no regular file, or JSON that is not an object all give null, not
    // an empty map.
    if (!(vSvc instanceof SvcGenPropsStored)) return null;
    Path vPath = ((SvcGenPropsStored) vSvc).getGenPropsPath(fWorkspace, pRootGen, pCodeGenStack);
    if (!Files.isRegularFile(vPath)) return null;
    Object vJson = new JsonParser().parseValue(Files.readString(vPath, StandardCharsets.UTF_8));
    if (!(vJson instanceof Map)) return null;
    Map<String, String> vProps = new LinkedHashMap<String, String>();
    for (Map.Entry<String, Object> vEntry : ((Map<String, Object>) vJson).entrySet()) {
      // Values are turned into strings with toString; null values stay null.
      vProps.put(vEntry.getKey(), vEntry.getValue() != null ? vEntry.getValue().toString() : null);
    }
    return vProps;
  }
}
