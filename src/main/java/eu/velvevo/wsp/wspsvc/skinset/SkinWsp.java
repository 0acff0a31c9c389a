package eu.velvevo.wsp.wspsvc.skinset;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.BlobFile;
import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.mime.MimeMgr;
import eu.velvevo.fw.stream.bytes.IBlob;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.pack.impl.WspTypeDef;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.res.IRes;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Skin d'une classe de skins tiré d'un pack de wsp : du type de wsp de l'atelier, ou d'une de ses
 * options (getWspOption*). Sa source est le chemin du skin dans la ressource qui le porte.
 */
public class SkinWsp implements ISkin {

  protected SkinSetWsp fSkinSet;

  protected String fSkinClass;

  protected WspTypeDef.SkinSet fSkinDef;

  /** Définition (type ou option) qui déclare le skin. */
  protected IWspTypeDef fOwnerDef;

  /** Option qui donne le skin, null s'il vient du type de wsp. */
  protected IWspTypeRef fWspOption;

  public SkinWsp(SkinSetWsp pSkinSet, String pSkinClass, WspTypeDef.SkinSet pSkinDef, IWspTypeDef pOwnerDef, IWspTypeRef pWspOption) {
    fSkinSet = pSkinSet;
    fSkinClass = pSkinClass;
    fSkinDef = pSkinDef;
    fOwnerDef = pOwnerDef;
    fWspOption = pWspOption;
  }

  public SkinSetWsp getSkinSet() {
    return fSkinSet;
  }

  public String getSkinClass() {
    return fSkinClass;
  }

  public String getWspOptionKey() {
    // The option getters all return null when the skin comes from the workspace type.
    return fWspOption != null ? fWspOption.getKey() : null;
  }

  public ScVersion getWspOptionVersion() {
    return fWspOption != null ? fWspOption.getVersion() : null;
  }

  public String getWspOptionLang() {
    return fWspOption != null ? fWspOption.getLang() : null;
  }

  public String getCode() {
    return fSkinDef.getCode();
  }

  public String getTitle() {
    return fSkinDef.getName();
  }

  public IBlob getIcon() {
    Path vDir = getResPath();
    // Returns null when the resource is not found locally or no icon path is declared.
    if (vDir == null || fSkinDef.getIconPath() == null || fSkinDef.getIconPath().isEmpty()) return null;
    Path vIcon = vDir.resolve(fSkinDef.getIconPath());
    // A missing file or a directory gives null rather than an error.
    if (!Files.isRegularFile(vIcon)) return null;
    // The MIME type is taken from the file's extension.
    return new BlobFile(vIcon.toFile(), MimeMgr.getDefaultMimeMgr().searchMimeFromExt(vIcon.toFile()));
  }

  /** Le jeu de skins. */
  public String getOwner() {
    return fSkinSet.getSkinSetCode();
  }

  /** Les skins d'un atelier n'ont pas de priorité entre eux : une par classe. */
  public int getPriority() {
    return 0;
  }

  public ISrcNode getSkinSrc() {
    Path vDir = getResPath();
    if (vDir == null) return null;
    try {
      // Without a path, the resource folder itself is the skin's source. Checked exceptions are
      // rethrown unchecked.
      return PathMiniFactory.newNodeFromNormalizedPath(fSkinDef.getPath() != null ? vDir.resolve(fSkinDef.getPath()) : vDir, false);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Dossier local de la ressource du skin, à la version de la définition qui le déclare ; null si elle manque. */
  protected Path getResPath() {
    // The declaring definition's version is passed as both bounds. The resource is searched again
    // on every call.
    IRes vRes = fSkinSet.getSvcWspSvcSkinSet().getPackMgr().getResMgr().searchLocalRes(fSkinDef.getKeyRes(), fOwnerDef.getLang(), fOwnerDef.getVersion(), fOwnerDef.getVersion());
    return vRes != null ? vRes.getPath() : null;
  }
}
