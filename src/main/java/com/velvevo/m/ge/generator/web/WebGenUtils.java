package com.velvevo.m.ge.generator.web;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.gen.IGen;

/**
 * Outils des générateurs web : emplacements du dossier des pages (co), des bibliothèques (lib-sc,
 * lib-md) et du skin d'une publication, et urls des fichiers de la destination. Un emplacement est
 * local (chemin dans la destination, où la génération copie ses fichiers) ou mutualisé (url
 * absolue, hors de la destination).
 */
public class WebGenUtils {

  public static final String KEYPROPERTY_DYNAMICPAGES_FOLDERPATH = "destination.dynamicPages.folderPath";
  public static final String KEYPROPERTY_LOCATION_LIBSC = "destination.libSc.location";
  public static final String KEYPROPERTY_LOCATION_LIBMD = "destination.libMd.location";
  public static final String KEYPROPERTY_LOCATION_SKIN = "destination.skin.location";

  public static final String DEFAULT_LOCATION_LIBSC = "/lib-sc";
  public static final String DEFAULT_LOCATION_LIBMD = "/lib-md";
  public static final String DEFAULT_LOCATION_SKIN = "/skin";

  public static final TracePoint sTraceAssets = TraceMgr.register(WebGenUtils.class.getName().concat(".Assets"), "Trace les urls des assets (lib-sc, lib-md, skins) des publications.");

  /** Uri du dossier des pages, terminée par '/' ("/co/" par défaut). */
  public static String getPathCo(IGen pGen) {
    Object vPath = pGen.getProperty(KEYPROPERTY_DYNAMICPAGES_FOLDERPATH);
    String vCo = vPath != null ? vPath.toString() : "co";
    if (!vCo.startsWith("/")) vCo = "/" + vCo;
    // With no property the result is "/co/", and "pages" gives "/pages/". An empty property gives
    // "/", not the default, unlike xGetLocation.
    return vCo.endsWith("/") ? vCo : vCo + "/";
  }

  public static String getLocationLibSc(IGen pGen) {
    return xGetLocation(pGen, KEYPROPERTY_LOCATION_LIBSC, DEFAULT_LOCATION_LIBSC);
  }

  public static String getLocationLibMd(IGen pGen) {
    return xGetLocation(pGen, KEYPROPERTY_LOCATION_LIBMD, DEFAULT_LOCATION_LIBMD);
  }

  public static String getLocationSkin(IGen pGen) {
    return xGetLocation(pGen, KEYPROPERTY_LOCATION_SKIN, DEFAULT_LOCATION_SKIN);
  }

  /** Vrai si pLocation est un chemin de la destination, faux pour une url ("http://...", "//..."). */
  public static boolean isLocationLocal(String pLocation) {
    if (pLocation.startsWith("//")) return false;
    int vColon = pLocation.indexOf(':');
    int vSlash = pLocation.indexOf('/');
    return vColon < 0 || (vSlash >= 0 && vSlash < vColon);
  }

  /** Copie (en fusion) les fichiers du skin pSkinSrc dans le dossier pDest. */
  public static void copySkin2Dest(ISrcNode pSkinSrc, ISrcNode pDest) throws Exception {
    SrcFeatureCopyMove.copy(pSkinSrc, pDest, SrcFeatureCopyMove.ITEB_MERGE);
  }

  /**
   * Url du fichier pDestUri de la destination, relative à la page en cours du générateur. Pour un
   * site statique (pStaticSite), un fichier sous un emplacement mutualisé (lib-sc, lib-md, skin non
   * locaux, qui ne sont pas écrits dans la destination) a l'url de cet emplacement.
   */
  public static String resolveDestUri2DestUrl(String pDestUri, IGen pGen, boolean pStaticSite) {
    if (pStaticSite) {
      String[][] vLocs = {{DEFAULT_LOCATION_LIBSC, getLocationLibSc(pGen)}, {DEFAULT_LOCATION_LIBMD, getLocationLibMd(pGen)}, {DEFAULT_LOCATION_SKIN, getLocationSkin(pGen)}};
      for (String[] vLoc : vLocs) {
        // Destination uris always use the default folder names, so the prefix tested is the
        // default, not the configured location.
        if (!isLocationLocal(vLoc[1]) && pDestUri.startsWith(vLoc[0] + "/")) {
          String vUrl = vLoc[1].endsWith("/") ? vLoc[1].substring(0, vLoc[1].length() - 1) : vLoc[1];
          if (sTraceAssets.isEnabled()) sTraceAssets.publishDebug("resolveDestUri2DestUrl: %s -> %s", pDestUri, vUrl);
          return vUrl + pDestUri.substring(vLoc[0].length());
        }
      }
    }
    // Local locations and non-static sites get a url relative to the page being written.
    return buildRelativeUrl(pGen.getCurrentDestUri(), pDestUri);
  }

  /**
   * Chemin de pDestPath depuis le dossier de pOriginPath (chemins depuis la même racine) : de
   * "/a/b/c.html" vers "/a/d/e.png", "../d/e.png".
   */
  public static String buildRelativeUrl(String pOriginPath, String pDestPath) {
    String vOrigin = pOriginPath == null ? "" : pOriginPath;
    int vCommon = 0;
    // vCommon ends just after the last '/' shared by both paths: 3 for "/a/b/c.html" and
    // "/a/d/e.png".
    for (int i = 0; i < vOrigin.length() && i < pDestPath.length() && vOrigin.charAt(i) == pDestPath.charAt(i); i++) {
      if (vOrigin.charAt(i) == '/') vCommon = i + 1;
    }
    StringBuilder vSb = new StringBuilder(pDestPath.length());
    // Each '/' left in the origin after the common part is one level up: "b/c.html" gives one
    // "../", so the result is "../d/e.png".
    for (int i = vOrigin.indexOf('/', vCommon); i >= 0; i = vOrigin.indexOf('/', i + 1)) vSb.append("../");
    // In the same folder no "../" is added, so "/a/x.html" to "/a/y.png" gives "y.png". A null
    // origin returns pDestPath unchanged.
    return vSb.append(pDestPath, vCommon, pDestPath.length()).toString();
  }

  protected static String xGetLocation(IGen pGen, String pKey, String pDefault) {
    Object vLoc = pGen.getProperty(pKey);
    // An absent or empty property falls back to the default location.
    return vLoc != null && vLoc.toString().length() > 0 ? vLoc.toString() : pDefault;
  }
}
