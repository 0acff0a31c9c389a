package eu.velvevo.wsp.wspsvc.skinset;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.ISkin;

import eu.velvevo.fw.stream.bytes.IBlob;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Jeu de skins déclaré par le type de wsp d'un atelier (ou ses options) : un {@link SkinWsp} par
 * classe de skins.
 */
public class SkinSetWsp implements ISkinSet {

  protected WspSvcSkinSet fSvcWspSvcSkinSet;

  protected String fSkinSetCode;

  /** Skins par classe de skins. */
  protected Map<String, SkinWsp> fSkins = new LinkedHashMap<>();

  public SkinSetWsp(WspSvcSkinSet pSvc, String pSkinSetCode) {
    fSvcWspSvcSkinSet = pSvc;
    fSkinSetCode = pSkinSetCode;
  }

  public WspSvcSkinSet getSvcWspSvcSkinSet() {
    return fSvcWspSvcSkinSet;
  }

  public String getSkinSetCode() {
    return fSkinSetCode;
  }

  /**
   * Le jeu d'un atelier n'a pas de version propre : il vaut 0, et un skin pack du serveur de même
   * code l'emporte sur lui.
   */
  public int getSkinSetVersion() {
    return 0;
  }

  /** Nom du premier skin du jeu qui en a un, à défaut le code du jeu. */
  public String getTitle(String pLang) {
    for (SkinWsp vSkin : fSkins.values()) {
      if (vSkin.getTitle() != null) return vSkin.getTitle();
    }
    return fSkinSetCode;
  }

  /** Icône du premier skin du jeu qui en a une. */
  public IBlob getIcon() {
    for (SkinWsp vSkin : fSkins.values()) {
      IBlob vIcon = vSkin.getIcon();
      if (vIcon != null) return vIcon;
    }
    return null;
  }

  public ISkin getSkin(IHWorkspace pWsp, String pSkinClass) {
    // pWsp is not used: the skins are those of the workspace whose service built this set.
    return fSkins.get(pSkinClass);
  }

  public Map<String, SkinWsp> getSkins() {
    return fSkins;
  }

  /** Une option déclarée après le type remplace son skin de la même classe. */
  protected void putSkin(SkinWsp pSkin) {
    // Skins are keyed by skin class, so a later put replaces an earlier one.
    fSkins.put(pSkin.getSkinClass(), pSkin);
  }
}
