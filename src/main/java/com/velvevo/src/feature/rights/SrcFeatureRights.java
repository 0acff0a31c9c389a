package com.velvevo.src.feature.rights;

import com.velvevo.src.aspect.ISrcAspectable;

/**
 * Lecture des droits d'accès ({@link IAccessRightsAspect}) d'une source.
 */
public class SrcFeatureRights {

  /** Droits d'une source qui ne déclare aucune restriction. */
  public static final int ALL_RIGHTS = 511;

  /**
   * @return les droits de la source, ou tous les droits si elle n'en déclare pas.
   */
  public static int getAllowedRights(ISrcAspectable pSrc) throws Exception {
    IAccessRightsAspect vRights = pSrc.getAspect(IAccessRightsAspect.TYPE);
    // A source without the aspect is unrestricted, so a missing aspect grants everything rather
    // than nothing.
    return vRights != null ? vRights.getRights() : ALL_RIGHTS;
  }

  /**
   * @return vrai si la source accorde tous les droits du masque pRights.
   */
  public static boolean isAllowed(ISrcAspectable pSrc, int pRights) throws Exception {
    // Every bit of pRights must be granted. With rights 3, asking for 5 gives 3 & 5 = 1 ≠ 5, so
    // false. A mask of 0 is always allowed.
    return (getAllowedRights(pSrc) & pRights) == pRights;
  }
}
