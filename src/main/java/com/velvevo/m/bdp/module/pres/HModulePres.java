/*
 * Holds an item type's presentation: a title, and icon URLs chosen by display mode and resource
 * URI. xAddIcon stores an icon with neither mode nor pattern as the default and puts all others in
 * an ordered list. hGetIconUrlInIhm returns the first list entry whose mode and pattern fit, or
 * else the default.
 */
package com.velvevo.m.bdp.module.pres;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Module présentation (intitulé modèle et icone)
 */
public class HModulePres extends HModule implements IHModulePres {

  public static class XIcon {
    String fMode = null;
    Pattern fPatternUriRes = null;
    String fIconUrl = null;

    public XIcon(String pIconUrl, String pMode, String pRegExpUrireS) {
      super();
      fIconUrl = pIconUrl;
      fMode = pMode;
      // A null expression leaves the pattern null, which matches any resource URI.
      if (pRegExpUrireS != null) fPatternUriRes = Pattern.compile(pRegExpUrireS);
    }
  }

  protected String  fIconUrlDefault  = null;
  protected List    fListIconUrl     = null;
  protected String  fTitle           = null;

  public HModulePres(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  public String hGetIconUrlInIhm(String pUriRessource, String pNameMode) {
    if (pUriRessource == null && pNameMode == null) {
      return fIconUrlDefault;
    } else if (fListIconUrl != null) {
      for (int i = 0; i < fListIconUrl.size(); i++) {
        XIcon vIcon = (XIcon) fListIconUrl.get(i);
        // Modes match when both are null or the strings are equal. An icon with a pattern never
        // matches a null URI, e.g. mode edit with pattern .*\.xml fits edit with a.xml but not
        // edit with null.
        if (vIcon.fMode == pNameMode  || (pNameMode != null && vIcon.fMode != null && pNameMode.equals(vIcon.fMode))) {
          if (vIcon.fPatternUriRes == null || (pUriRessource != null && vIcon.fPatternUriRes.matcher(pUriRessource).matches())) {
            return vIcon.fIconUrl;
          }
        }
      }
    }
    return fIconUrlDefault;
  }

  public String hGetTitleItemType() {
    return fTitle;
  }

  protected void xAddIcon(String pIconUrl, String pMode, String pRegExpUriRes) {
    if (pMode == null && pRegExpUriRes == null) {
      fIconUrlDefault = pIconUrl;
    } else {
      if (fListIconUrl == null) {
        fListIconUrl = new ArrayList();
      }
      fListIconUrl.add(new XIcon(pIconUrl, pMode, pRegExpUriRes));
    }
  }

}
