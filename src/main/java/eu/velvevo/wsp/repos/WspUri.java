package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

/**
 * Formes des uri des noeuds d'un wsp :
 * <ul>
 * <li>uri de fragment : l'uri source d'un item suivie de '#' et de l'id d'un de ses sous-items ;</li>
 * <li>uri complète : le code du wsp suivi de l'uri source ("wspCd/espace/code.ext").</li>
 * <li>uri de référence (wspRef) : le code du wsp suivi de la référence du noeud, son uri source
 * ("wspCd/espace/code.ext", "wspCd" pour la racine) ou son id ("wspCd/id:xxx").</li>
 * </ul>
 */
public class WspUri {

  /**
   * L'uri source suivie de l'id du sous-item ; l'uri source seule si pIdSubItem est null.
   */
  public static String buildFragmentUri(String pSrcUri, String pIdSubItem) {
    // A null id gives the src uri unchanged, so the uri can be built without checking for a
    // sub-item.
    if (pIdSubItem == null) return pSrcUri;
    return pSrcUri + HQCode.IDSUBITEM_SEPARATOR + pIdSubItem;
  }

  /**
   * L'uri source d'une uri de fragment (sans '#' : l'uri elle-même).
   */
  public static String extractSrcUriFromFragmentUri(String pFragmentUri) {
    int vIdx = pFragmentUri.indexOf(HQCode.IDSUBITEM_SEPARATOR);
    return vIdx < 0 ? pFragmentUri : pFragmentUri.substring(0, vIdx);
  }

  /**
   * Le code du wsp d'une uri complète : ce qui précède le premier '/'.
   */
  public static String extractWspCdFromFullUri(String pFullUri) {
    return HQCode.hGetWspCdFromUri(pFullUri);
  }

  /**
   * L'uri source d'une uri complète, à partir du premier '/' ("" si elle n'en a pas).
   */
  public static String extractSrcUriFromFullUri(String pFullUri) {
    int vIdx = pFullUri.indexOf('/');
    // The leading '/' is kept: "wspCd/espace/code.ext" gives "/espace/code.ext".
    return vIdx < 0 ? "" : pFullUri.substring(vIdx);
  }

  /**
   * L'uri de référence d'un noeud du wsp pWspCd, désigné par son uri source ou son id (pRefUri).
   */
  public static String buildWspRefUri(String pWspCd, String pRefUri) {
    // A null or empty reference designates the root: the bare wsp code.
    if (pRefUri == null || pRefUri.length() == 0) return pWspCd;
    // A src uri already starts with '/', an id does not: "/espace/code.ext" gives
    // "wspCd/espace/code.ext", "id:xxx" gives "wspCd/id:xxx".
    return pRefUri.charAt(0) == '/' ? pWspCd + pRefUri : pWspCd + '/' + pRefUri;
  }

  /**
   * Le code du wsp d'une uri de référence.
   */
  public static String extractWspCdFromWspRefUri(String pWspRefUri) {
    int vIdx = pWspRefUri.indexOf('/');
    return vIdx < 0 ? pWspRefUri : pWspRefUri.substring(0, vIdx);
  }

  /**
   * La référence du noeud (uri source ou id) d'une uri de référence ; "" (la racine) si elle n'a que le
   * code du wsp.
   */
  public static String extractRefUriFromWspRefUri(String pWspRefUri) {
    int vIdx = pWspRefUri.indexOf('/');
    if (vIdx < 0) return "";
    String vRef = pWspRefUri.substring(vIdx + 1);
    // Inverse of buildWspRefUri: an id comes back without the slash ("id:xxx"), a src uri with it
    // ("/espace/code.ext").
    return SrcFeatureIds.isSrcId(vRef) ? vRef : pWspRefUri.substring(vIdx);
  }

}
