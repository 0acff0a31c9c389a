package com.velvevo.m.ge.generateur.multisupport;

import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.ScripterJs;

/**
 * Scripts js des pages d'un support : les pages d'un support sont écrites sous le dossier de son
 * code ("pc/co/x.html"), les urls chargées le sont relativement à ce dossier ("co/x.html"), comme
 * celles du générateur simple le sont à la racine de la destination.
 */
public class XScriptMultiSupport extends ScripterJs {

  public XScriptMultiSupport(HGenerateurMultiSupport pGenerator) throws Exception {
    init(pGenerator);
  }

  public void loadPage(StringBuffer pRet, IDynamicFile pDynamicFile) throws Exception {
    XSupport vSupport = ((HGenerateurMultiSupport) fGenerator).fSupportEnCours;
    String vDestUrl = pDynamicFile.getDestUrl();
    // Urls are made relative to the current support's folder: with support "pc", "/pc/co/x.html"
    // becomes "co/x.html".
    if (vDestUrl.startsWith("/")) vDestUrl = vDestUrl.substring(1);
    // The code is stripped only as a whole first segment, so "pcx/y.html" is kept.
    if (vSupport != null && vDestUrl.startsWith(vSupport.hGetCode().concat("/"))) vDestUrl = vDestUrl.substring(vSupport.hGetCode().length() + 1);
    pRet.append("ih.load('").append(vDestUrl).append("','").append(pDynamicFile.getFileModel().hGetUrn()).append("');");
  }
}
