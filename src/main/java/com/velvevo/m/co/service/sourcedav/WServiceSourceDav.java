package com.velvevo.m.co.service.sourcedav;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.m.co.univers.HContextExecHttpServlet;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

/**
 * Service WebDAV sur les sources d'un espace de l'univers : le dossier de l'espace (donnée codeEspace) est servi comme
 * une source, dont les ressources sont désignées par leur uri après l'url du service.
 */
public class WServiceSourceDav extends WService {

  protected IServiceData fCodeSpace = IServiceData.NULL;
  protected IServiceData fNeedAuthentification = IServiceData.NULL;

  private static final long serialVersionUID = 1L;

  public IWSDialog hNewDialog() {
    return new HSDialogSourceDav(this);
  }

  /** "N" si le service est ouvert sans authentification. */
  public final IServiceData hGetNeedAuthentification() {
    return fNeedAuthentification;
  }

  /**
   * Url du service, racine des ressources WebDAV : domaine, webapp et servlet des services du contexte http-servlet de
   * l'univers, puis l'urn du service dans l'univers.
   */
  public String hGetUrlService(IHDialog pDialog) throws Exception {
    // With no http-servlet context, this throws instead of building an url from null parts.
    HContextExecHttpServlet vContext = hGetUnivers().hGetContextExecHttpServlet();
    if (vContext == null) throw HLogMgr.hNewException("L'univers du service '" + hGetCode() + "' n'a pas de contexte d'exécution http-servlet.");
    return new StringBuilder().append(vContext.hGetUrlDomaine()).append(vContext.hGetUrlWebApp()).append(vContext.hGetUrlServletService())
        .append('/').append(hGetUnivers().hGetCode()).append(hGetUrn()).toString();
  }

  /**
   * Source racine servie pour ce dialogue : le dossier de l'espace désigné par la donnée codeEspace.
   */
  public IHSource hGetDocServeur(IHDialog pDialog) throws Exception {
    // Evaluated for each dialog, so the served space can depend on the request.
    String vCodeSpace = fCodeSpace.getString(pDialog, this, null);
    ISrcNode vEspace = hGetUnivers().hGetEspace(vCodeSpace);
    if (vEspace == null) throw HLogMgr.hNewException("L'espace '" + vCodeSpace + "' du service '" + hGetCode() + "' n'existe pas dans l'univers.");
    // Only a space backed by a local folder has a file path. Any other space is refused below.
    String vPath = SrcFeatureAlternateUrl.getFilePath(vEspace);
    if (vPath == null) throw HLogMgr.hNewException("L'espace '" + vCodeSpace + "' du service '" + hGetCode() + "' n'est pas un dossier local.");
    return new HSourceFs(null, vPath, "/");
  }

  final void xSetCodeSpace(IServiceData pCodeSpace) {
    fCodeSpace = pCodeSpace;
  }

  final void xSetNeedAuthentification(IServiceData pNeedAuthentification) {
    fNeedAuthentification = pNeedAuthentification;
  }
}
