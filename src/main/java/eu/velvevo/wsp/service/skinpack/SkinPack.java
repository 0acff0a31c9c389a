/*
 * Reads a skin pack's skinSet.xml into an in-memory description and answers which skins it offers
 * for a given workspace type. parseSkinPack builds the object and feeds the XML through
 * SkinPackHandler, which fills the pack code, version, localized descriptions and a map from skin
 * class to SkinClassInPack. Lookups then check the workspace type, and then each of its options,
 * against the repository's type definitions before wrapping a matching entry in a SkinFromPack for
 * callers expecting ISkin. Path checks, a lazily cached script scan and JSON export all read the
 * same parsed fields.
 */
package eu.velvevo.wsp.service.skinpack;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.web.WebGenUtils;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.mime.MimeMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.stream.bytes.BlobFile;
import eu.velvevo.fw.stream.bytes.IBlob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.pack.impl.WspTypeDef;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.service.assets.SvcAssets;
import eu.velvevo.wsp.wspsvc.skinset.ISkinSet;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SkinPack implements ISkinSet {

  public enum EInstallStatus {//NOSONAR
    installed, installFailed
  }

  /**
   * Levels 1 to 100 count as warnings and levels above 100 as fatal, so noError is neither and all
   * three other constants are fatal.
   */
  public enum ErrorSkinPackPack {
    noError(0), unknownError(101), malformedPack(200), install_alreadyInSystemPack(300);

    private ErrorSkinPackPack(int pErrorLevel) {
      fErrorLevel = pErrorLevel;
    }

    public boolean isWarning() {
      return fErrorLevel > 0 && fErrorLevel <= 100;
    }

    public boolean isFatalError() {
      return fErrorLevel > 100;
    }

    private int fErrorLevel;

    /**
     * Keeps whichever argument has the larger level and treats null as absent; on a tie the first
     * argument wins. Example: first malformedPack (200) and other unknownError (101) returns
     * malformedPack.
     */
    public static ErrorSkinPackPack getHigherError(ErrorSkinPackPack pFirst, ErrorSkinPackPack pOther) {
      if (pOther == null)
        return pFirst;
      if (pFirst == null)
        return pOther;
      return pOther.fErrorLevel > pFirst.fErrorLevel ? pOther : pFirst;
    }
  }

  /**
   * Shared by every pack for building skin source nodes, with case checking turned off.
   */
  protected static final FsBasicSystem SRCSYSTEM = new FsBasicSystem().setCheckCase(false).setElapseMsScanUpdates(10000000);
  /**
   * A one-element list whose only element is null; WspTypeFake returns it as its options.
   */
  protected static final List<? extends IWspTypeRef> WSPOPTIONS_NOCHECK = Collections.singletonList(null);

  protected String fSkinSetCode;
  protected ErrorSkinPackPack fError = null;
  protected EInstallStatus fInstallStatus = null;
  protected String fBuildId;
  protected int fVersion;
  protected List<Description> fDescs = new ArrayList<>(3);
  protected String fSkinSetIcon;
  protected Map<String, SkinClassInPack> fSkinsByClass = new HashMap<>();
  protected String fId;
  protected IPack.SystemPackTypes fSystemPack;
  protected final File fFilePack;
  protected final File fDirPack;
  protected Boolean fHasUncheckedScripts;
  protected IRepositoryHandler fSvcRepo;

  /**
   * The XML reader is borrowed from a pool and returned in the finally block whether or not
   * parsing succeeds. On any failure the pack is marked malformedPack before the wrapped exception
   * is thrown, so the caller never gets the partly filled object back.
   */
  public static SkinPack parseSkinPack(File pFilePack, File pDirPack, IRepositoryHandler pSvcRepo, @Nullable IPack.SystemPackTypes pAsSystem) {
    SkinPack vResult = new SkinPack(pFilePack, pDirPack, pSvcRepo, pAsSystem);
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    File vFile = new File(pDirPack, SKINSETXML_FILENAME);
    try {
      vReader.setContentHandler(vResult.newXmlHandler());
      vReader.parse(new InputSource(new FileInputStream(vFile)));
    } catch (Exception e) {
      vResult.setErrorIfHigher(ErrorSkinPackPack.malformedPack);
      throw LogMgr.wrapMessage(e, "Unable to parse skinSet properties in the skinPack : " + vFile);
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
    return vResult;
  }

  public void setError(ErrorSkinPackPack pErrorPack) {
    fError = pErrorPack;
  }

  /**
   * Unlike setError, this never lowers an error already recorded.
   */
  public void setErrorIfHigher(ErrorSkinPackPack pErrorPack) {
    fError = ErrorSkinPackPack.getHigherError(fError, pErrorPack);
  }

  /**
   * An explicitly set error takes precedence; otherwise a pack whose XML gave no skin set code is
   * reported as malformedPack, and only a pack with a code reports noError.
   */
  public ErrorSkinPackPack getError() {
    if (fError != null)
     return fError;
    if (fSkinSetCode == null || fSkinSetCode.isEmpty()) {
      return ErrorSkinPackPack.malformedPack;
    }
    return ErrorSkinPackPack.noError;
  }

  protected static class Description {
    protected String fLang;
    protected String fTitle;

    public Description(String pLang, String pTitle) {
      fLang = pLang;
      fTitle = pTitle;
    }
  }


  /**
   * Only elements in the NS_SKINSET namespace are handled; all others are ignored. A skinPack
   * element overwrites the pack-level fields, each description element appends one entry, and each
   * skin element with a non-empty skinClass is stored under that class, replacing any earlier skin
   * for the same class.
   */
  protected class SkinPackHandler extends DefaultHandler {

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      if (pUri != NS_SKINSET)
        return;
      if (pLocalName == "skinPack") {
        fSkinSetCode = pAttributes.getValue("code");
        fBuildId = pAttributes.getValue("buildId");
        fVersion = ObjectConverter.getInt(pAttributes.getValue("version"));
        fSkinSetIcon = pAttributes.getValue("icon");
      } else if (pLocalName == "description") {
        fDescs.add(new Description(pAttributes.getValue("xml:lang"), pAttributes.getValue("title")));
      } else if (pLocalName == "skin") {
        String vSkinCode = pAttributes.getValue("skinCode");
        String vSrc = pAttributes.getValue("src");
        String vIcon = pAttributes.getValue("icon");
        // A missing priority defaults to 1.
        int vPriority = ObjectConverter.getInt(pAttributes.getValue("priority"), 1);
        String vSkinClass = pAttributes.getValue("skinClass");
        if (vSkinClass != null && !vSkinClass.isEmpty()) {
          fSkinsByClass.put(vSkinClass, new SkinClassInPack(vSkinClass, vSkinCode, vPriority, vIcon, vSrc));
        }
      }
    }

  }


  /**
   * Inner (non-static) class, so it reads the enclosing pack's directory and code; relative paths
   * are resolved against fDirPack.
   */
  public class SkinClassInPack {

    protected String fSkinClass;
    protected String fSkinCode;
    protected int fPriority;
    protected String fPathIcon;
    protected String fPathSkin;

    public SkinClassInPack(String pSkinClass, String pSkinCode, int pPriority, String pPathIcon, String pPathSkin) {
      fSkinClass = pSkinClass;
      // An empty or missing skinCode falls back to the pack code as read so far, so the fallback
      // takes the pack's code only if the skinPack element came before this skin element.
      fSkinCode = pSkinCode == null || pSkinCode.isEmpty() ? fSkinSetCode : pSkinCode;
      fPriority = pPriority;
      fPathIcon = pPathIcon;
      fPathSkin = pPathSkin;
    }

    public SkinPack getSkinSet() {
      return SkinPack.this;
    }

    public String getSkinCode() {
      return fSkinCode;
    }

    public String getSkinClassCode() {
      return fSkinClass;
    }

    /**
     * The MIME type is derived from the icon file's extension; returns null when no icon path was
     * given.
     */
    public IBlob getIcon() {
      if (fPathIcon != null && !fPathIcon.isEmpty()) {
        File vIconFile = new File(fDirPack, fPathIcon);
        String vContentType = MimeMgr.getDefaultMimeMgr().searchMimeFromExt(vIconFile);
        return new BlobFile(vIconFile, vContentType);
      }
      return null;
    }

    /**
     * Built through the shared case-insensitive SRCSYSTEM; returns null when the skin element had
     * no src.
     */
    public ISrcNode getSkinSrc() {
      if (fPathSkin != null && !fPathSkin.isEmpty())
        return FsBasicFactory.newNodeFromCanonicalFile(SRCSYSTEM, new File(fDirPack, fPathSkin));
      return null;
    }

    public Path getSkinPath() {
      if (fPathSkin != null && !fPathSkin.isEmpty())
        return new File(fDirPack, fPathSkin).toPath();
      return null;
    }

    public String getTitle(String pLang) {
      return SkinPack.this.getTitle(pLang);
    }

    public String getOwner() {
      return fSkinSetCode;
    }
  }

  /**
   * Implémentation de ISkin pour les skin venant d'une skinPack
   */
  protected static class SkinFromPack implements ISkin {

    protected SkinClassInPack fSkinInPack;
    protected String fTitle;

    public SkinFromPack(SkinClassInPack pSkinInPack, String pLang) {
      fSkinInPack = pSkinInPack;
      fTitle = fSkinInPack.getTitle(pLang);
    }

    @Override
    public String getCode() {
      return fSkinInPack.fSkinCode;
    }

    @Override
    public String getTitle() {
      return fTitle;
    }

    @Override
    public IBlob getIcon() {
      return fSkinInPack.getIcon();
    }

    @Override
    public String getOwner() {
      return fSkinInPack.getOwner();
    }

    @Override
    public int getPriority() {
      return fSkinInPack.fPriority;
    }

    @Override
    public ISrcNode getSkinSrc() {
      return fSkinInPack.getSkinSrc();
    }

    @Nullable
    public String getAssetUrl(@Nullable ArrayList<CharSequence> pAssetsUsed, @NotNull IContext pContext) {
      IService vAssets = fSkinInPack.getSkinSet().fSvcRepo.getRepository().getUniverse().getService("assets");
      if (WebGenUtils.sTraceAssets.isEnabled())
        WebGenUtils.sTraceAssets.publishDebug("SkinFromPack.getAssetUrl(): vAssets=" + vAssets);
      if (vAssets instanceof SvcAssets) {
        return ((SvcAssets) vAssets).getUrlForSkinInSkinPack(fSkinInPack, pAssetsUsed);
      }
      return null;
    }

  }

  /**
   * Minimal workspace type built from a key, language and version; the title stays null until
   * setTitle is called, the URI is always null and it never reports itself as an option.
   */
  protected static class WspTypeFake implements IWspTypeInst {

    protected String fKey;
    protected String fLang;
    protected String fTitle;
    protected ScVersion fVersion;

    public WspTypeFake(String pKey, String pLang, ScVersion pVersion) {
      fKey = pKey;
      fLang = pLang;
      fVersion = pVersion;
    }

    @Override
    public String getUri() {
      return null;
    }

    @Override
    @NotNull
    public String getKey() {
      return fKey;
    }

    @Override
    @NotNull
    public ScVersion getVersion() {
      return fVersion;
    }

    @Override
    public String getLang() {
      return fLang;
    }

    @Override
    public String getTitle() {
      return fTitle;
    }

    public void setTitle(String pTitle) {
      fTitle = pTitle;
    }

    @Override
    public List<? extends IWspTypeRef> getOptions() {
      return WSPOPTIONS_NOCHECK;
    }

    @Override
    public boolean isOption() {
      return false;
    }
  }

  public SkinPack(File pFilePack, File pDirPack, IRepositoryHandler pSvcRepo, @Nullable IPack.SystemPackTypes pAsSystemPack) {
    fSvcRepo = pSvcRepo;
    fFilePack = pFilePack;
    fDirPack = pDirPack;
    fSystemPack = pAsSystemPack;
    String vName = pFilePack.getName();
    // Strips the extension length from the file name, e.g. "corporate.skinpack" gives the id
    // "corporate". The name is assumed to end with SKINPACK_EXT; a name shorter than the extension
    // throws StringIndexOutOfBoundsException.
    fId = vName.substring(0, vName.length() - SKINPACK_EXT.length());
  }

  public SkinPack(File pFilePack, File pDirPack, IRepositoryHandler pSvcRepo) {
    this(pFilePack, pDirPack, pSvcRepo, null);
  }

  public String getSkinPackId() {
    return fId;
  }

  @Nullable
  public IPack.SystemPackTypes isSystemPack() {
    return fSystemPack;
  }

  public void setInstallStatus(EInstallStatus pInstallStatus) {
    fInstallStatus = pInstallStatus;
  }

  /**
   * An unset status is reported as installed.
   */
  public EInstallStatus getInstallStatus() {
    return fInstallStatus != null ? fInstallStatus : EInstallStatus.installed;
  }

  @Override
  public String getSkinSetCode() {
    return fSkinSetCode;
  }

  @Override
  public int getSkinSetVersion() {
    return fVersion;
  }

  @Override
  public String getTitle(String pLang) {
    int vScore = -1;
    String vTitle = null;
    for (Description vDesc : fDescs) {
      int vS = LangUtils.matchLang(pLang, vDesc.fLang);
      if (vS > vScore && vDesc.fTitle != null) {
        vScore = vS;
        vTitle = vDesc.fTitle;
      }
    }
    return vTitle;
  }

  @Override
  public IBlob getIcon() {
    if (fSkinSetIcon != null && fSkinSetIcon.length() > 0) {
      File vIconFile = new File(fDirPack, fSkinSetIcon);
      String vContentType = MimeMgr.getDefaultMimeMgr().searchMimeFromExt(vIconFile);
      return new BlobFile(vIconFile, vContentType);
    } else {
      for (SkinClassInPack vSkin : fSkinsByClass.values()) {
        if (vSkin.fPathIcon != null && vSkin.fPathIcon.length() > 0) {
          File vIconFile = new File(fDirPack, vSkin.fPathIcon);
          String vContentType = MimeMgr.getDefaultMimeMgr().searchMimeFromExt(vIconFile);
          return new BlobFile(vIconFile, vContentType);
        }
      }
    }
    return null;
  }

  @Nullable
  public Collection<SkinClassInPack> getSkinClasses() {
    return fSkinsByClass != null ? fSkinsByClass.values() : null;
  }

  public SkinClassInPack getSkin(String pSkinClass) {
    if (fSkinsByClass != null) {
      return fSkinsByClass.get(pSkinClass);
    }
    return null;
  }

  /**
   * True when at least one skin class declared by the type definition has an entry in this pack; a
   * null definition, such as an unknown type, is never available.
   */
  public boolean isAvailableFor(IWspTypeDef pWspTypeDef) {
    if (pWspTypeDef == null) {
      return false;
    }
    List<WspTypeDef.SkinClassDef> vSkinClasses = pWspTypeDef.getSkinClasses();
    if (vSkinClasses != null) {
      for (WspTypeDef.SkinClassDef vSkinClas : vSkinClasses) {
        if (fSkinsByClass.get(vSkinClas.getCode()) != null) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public ISkin getSkin(IHWorkspace pWsp, String pSkinClass) {
    return getSkin(pSkinClass, pWsp.getWspType());
  }

  /**
   * The definition is looked up with the type's version as both bounds. The workspace type itself
   * is tried first, then each option in order. The returned skin takes its title language from
   * whichever type or option matched.
   */
  public ISkin getSkin(String pSkinClass, IWspTypeInst pWspType) {
    IWspTypeDef vWspTypeDef = fSvcRepo.getRepository().getPackMgr().findWspTypeDef(pWspType.getKey(), pWspType.getLang(), pWspType.getVersion(), pWspType.getVersion(), false);
    if (isAvailableFor(vWspTypeDef)) {
      SkinClassInPack vSkinInPack = getSkin(pSkinClass);
      if (vSkinInPack != null) {
        return new SkinFromPack(vSkinInPack, pWspType.getLang());
      }
    }
    if (pWspType.getOptions() != null) {
      for (IWspTypeRef vOpt : pWspType.getOptions()) {
        IWspTypeDef vWspOptionDef = fSvcRepo.getRepository().getPackMgr().findWspTypeDef(vOpt.getKey(), vOpt.getLang(), vOpt.getVersion(), vOpt.getVersion(), false);
        if (isAvailableFor(vWspOptionDef)) {
          SkinClassInPack vSkinInPack = getSkin(pSkinClass);
          if (vSkinInPack != null) {
            return new SkinFromPack(vSkinInPack, vOpt.getLang());
          }
        }
      }
    }
    return null;
  }

  public ISkin getSkin(String pSkinClass, String pLang) {
    SkinClassInPack vSkinInPack = getSkin(pSkinClass);
    if (vSkinInPack != null) {
      return new SkinFromPack(vSkinInPack, pLang);
    }
    return null;
  }

  /**
   * Returns the internal map itself rather than a copy, so changes by the caller alter this pack;
   * null when the type is not served.
   */
  public Map<String, SkinClassInPack> getSkins(IWspTypeInst pWspType) {
    IWspTypeDef vWspTypeDef = fSvcRepo.getRepository().getPackMgr().findWspTypeDef(pWspType.getKey(), pWspType.getLang(), pWspType.getVersion(), pWspType.getVersion(), false);
    if (isAvailableFor(vWspTypeDef)) {
      return fSkinsByClass;
    }
    return null;
  }

  /**
   * Same search order as getSkin(String, IWspTypeInst), but only reports whether any match exists.
   */
  public boolean isAvailableFor(IWspTypeInst pWspType) {
    IWspTypeDef vWspTypeDef = fSvcRepo.getRepository().getPackMgr().findWspTypeDef(pWspType.getKey(), pWspType.getLang(), pWspType.getVersion(), pWspType.getVersion(), false);
    if (isAvailableFor(vWspTypeDef)) {
      return true;
    }
    if (pWspType.getOptions() != null) {
      for (IWspTypeRef vOpt : pWspType.getOptions()) {
        IWspTypeDef vWspOptionDef = fSvcRepo.getRepository().getPackMgr().findWspTypeDef(vOpt.getKey(), vOpt.getLang(), vOpt.getVersion(), vOpt.getVersion(), false);
        if (isAvailableFor(vWspOptionDef)) {
          return true;
        }
      }
    }
    return false;
  }

  protected SkinPackHandler newXmlHandler() {
    return new SkinPackHandler();
  }

  /**
   * Computed once and cached in fHasUncheckedScripts. Only the top level of each skin directory is
   * listed. A .js file over 500 bytes counts as unchecked without being read; a smaller regular
   * file counts only if some line is more than blank space or a comment start. The scan stops at
   * the first skin found unchecked, and any I/O error marks the pack unchecked and is logged.
   */
  public boolean hasUncheckedScripts() {
    if (fHasUncheckedScripts == null) {
      fHasUncheckedScripts = false;
      for (SkinClassInPack vSkin : fSkinsByClass.values()) {
        Path vPath = vSkin.getSkinPath();
        if (vPath != null && Files.isDirectory(vPath)) {
          try (DirectoryStream<Path> vFiles = Files.newDirectoryStream(vPath)) {
            for (Path vFile : vFiles) {
              if (vFile.getFileName().toString().endsWith(".js")) {
                if (Files.size(vFile) > 500) {
                  fHasUncheckedScripts = true;
                } else if (Files.isRegularFile(vFile)) {
                  for (String vLine : Files.readAllLines(vFile, StandardCharsets.UTF_8)) {
                    if (!sLineIsNotCode.matcher(vLine).matches()) {
                      fHasUncheckedScripts = true;
                      break;
                    }
                  }
                }
              }
            }
          } catch (Exception e) {
            fHasUncheckedScripts = true;
            LogMgr.publishException(e);
          }
        }
        if (fHasUncheckedScripts) {
          break;
        }
      }
    }
    return fHasUncheckedScripts;
  }

  protected static Pattern sLineIsNotCode = Pattern.compile("^(\\s*((/\\*|//).*)?)?$");

  /**
   * Interdit les accès hors du skinpack via "/", "xx:/", "../"
   * 
   */
  public void checkSecurityPath() {
    // Covers the pack icon and every skin's icon and source path, which are all the paths this
    // class resolves against fDirPack.
    checkSecurityUrl(fSkinSetIcon);
    for (SkinClassInPack vSkin : fSkinsByClass.values()) {
      checkSecurityUrl(vSkin.fPathIcon);
      checkSecurityUrl(vSkin.fPathSkin);
    }
  }

  /**
   * Null or empty paths pass. Any ".." is rejected even inside a name, so "a..b.png" fails as well
   * as "../x".
   */
  static void checkSecurityUrl(String pPath) {
    if (pPath == null || pPath.isEmpty()) {
      return;
    }
    if (pPath.charAt(0) == '/' || pPath.indexOf(':') >= 0 || pPath.contains("..")) {
      throw new ScSecurityError("'" + pPath + "' not allowed in path defined in skinPack");
    }
  }

  /**
   * Fields are written in a fixed order. The error key appears only when getError is not noError,
   * installDate (the pack file's last-modified time in milliseconds) only for non-system packs,
   * and the hasUncheckedScripts value may trigger the directory scan on first call.
   */
  public void writeJson(IJsonSerializer pJson, String pLang) throws Exception {
    pJson.startObject();
    pJson.key("id").valString(fId);
    getInstallStatus();
    pJson.key("installStatus").valString(getInstallStatus());
    if (fBuildId != null) {
      pJson.key("buildId").valString(fBuildId);
    }
    if (getError() != ErrorSkinPackPack.noError) {
      pJson.key("error").valString(getError().name());
    }
    pJson.key("skinSetCode").valString(fSkinSetCode);
    if (fSkinSetIcon != null) {
      pJson.key("skinSetIcon").valString(fSkinSetIcon);
    }
    if (isSystemPack() != null) {
      pJson.key("system").valString(isSystemPack());
    }
    pJson.key("version").valNumber(fVersion);
    pJson.key("title").valString(getTitle(pLang));
    pJson.key("skinClasses").valArray(fSkinsByClass.keySet());

    if (isSystemPack() == null) {
      pJson.key("installDate").valNumber(fFilePack.lastModified());
    }

    pJson.key("hasUncheckedScripts").valBoolean(hasUncheckedScripts());

    pJson.endObject();
  }

  @Override
  public boolean equals(Object pObj) {
    if (! (pObj instanceof SkinPack))
      return false;
    SkinPack vOther = (SkinPack) pObj;
    return fSkinSetCode != null && fSkinSetCode.equals(vOther.fSkinSetCode) && fVersion == vOther.fVersion;
  }

  @Override
  public int hashCode() {
    // Depends on the same two fields as equals; every pack at version 0 hashes to 0.
    return fSkinSetCode.hashCode() * fVersion;
  }

  public static final String SKINSETXML_FILENAME = "skinSet.xml";
  public static final String NS_SKINSET = "velvevo.eu:skinSet:1.0";

  public static final String SKINPACK_EXT = ".skinpack";

}
