package eu.velvevo.core.webdav;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.service.srcdav.SvcSrcDavDialog;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * Lecteur des requêtes webdav : la méthode http est l'action, la fin du chemin de l'url la
 * ressource, et les en-têtes Depth, Destination et Overwrite ses paramètres ; le corps d'un PUT est
 * le contenu.
 */
public abstract class WebdavParamsReader extends ReaderParamsBase {

  /** Profondeur "infinity". */
  public static final int DEPTH_INFINITY = Integer.MAX_VALUE;

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcSrcDavDialog vDialog = (SvcSrcDavDialog) pDialog;
    // The method name is used unchanged as the action code, so the comparison with CDACTION_PUT is
    // case-sensitive.
    String vMethod = pRequest.getMethod();
    vDialog.setCdAction(vMethod);
    // A null residual path becomes "", so the dialog never gets a null path.
    vDialog.setParamPathRes(pResidualPath != null ? pResidualPath : "");
    vDialog.setParamBaseUrl(xGetBaseUrl(pRequest, pResidualPath));
    vDialog.setParamDepth(getDepth(pRequest.getHeader("Depth"), vMethod));
    String vDest = pRequest.getHeader("Destination");
    // Without a Destination header, the destination path is left unset.
    if (vDest != null) vDialog.setParamPathDest(xGetDestPath(vDest, pRequest, pResidualPath));
    if (SvcSrcDavDialog.CDACTION_PUT.equals(vMethod)) {
      vDialog.setParamOverwrite(getOverwriteForPut(pRequest.getHeader("Overwrite")));
      // Only PUT gets the body, and the stream is passed on unread.
      vDialog.setParamContent(pRequest.getInputStream());
    } else {
      vDialog.setParamOverwrite(getOverwrite(pRequest.getHeader("Overwrite")));
    }
  }

  /** L'action et les paramètres sont lus ici : le connecteur n'y ajoute pas cdaction et param. */
  @Override
  public boolean isInitFromServletFullyHandled() {
    return true;
  }

  /**
   * Profondeur : "0", "1" ou "infinity" ; absente, infinity (1 pour un PROPFIND de formulaire
   * html, qui liste un dossier).
   */
  protected int getDepth(String pValue, String pCdAction) {
    // A missing or empty header means infinity.
    if (pValue == null || pValue.length() == 0) return DEPTH_INFINITY;
    if ("infinity".equalsIgnoreCase(pValue)) return DEPTH_INFINITY;
    // Spaces around a number are tolerated; any other value throws NumberFormatException.
    return Integer.parseInt(pValue.trim());
  }

  /** Overwrite : "F" interdit d'écraser la cible ; absent ou "T", elle l'est. */
  protected boolean getOverwrite(String pValue) {
    // Only "F", in any case and with surrounding spaces, forbids overwriting; "T", "" and every
    // other value allow it.
    return pValue == null || !pValue.trim().equalsIgnoreCase("F");
  }

  /** Overwrite d'un PUT : comme pour COPY et MOVE. */
  protected boolean getOverwriteForPut(String pValue) {
    return getOverwrite(pValue);
  }

  protected boolean isMultipartRequest(HttpServletRequest pRequest) {
    String vType = pRequest.getContentType();
    // The comparison is done in lower case, so "Multipart/Form-Data" also matches.
    return vType != null && vType.toLowerCase().startsWith("multipart/");
  }

  /**
   * Chemin de la destination relatif au service : l'url de Destination privée de la partie qui, dans
   * l'url de la requête, précède le chemin de la ressource.
   */
  protected String xGetDestPath(String pDestination, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    String vDest = URI.create(pDestination).getPath();
    String vBase = xGetBaseUrl(pRequest, pResidualPath);
    // A destination outside the service url is returned as its full path.
    return vDest.startsWith(vBase) ? vDest.substring(vBase.length()) : vDest;
  }

  /** Chemin de l'url du service : celui de la requête, privé du chemin de la ressource. */
  protected String xGetBaseUrl(HttpServletRequest pRequest, String pResidualPath) {
    String vReq = URI.create(pRequest.getRequestURI()).getPath();
    // E.g. request "/dav/w/a/b.xml" with residual "/a/b.xml" gives "/dav/w". If the request path
    // does not end with the residual, the whole path is kept.
    return pResidualPath != null && vReq.endsWith(pResidualPath) ? vReq.substring(0, vReq.length() - pResidualPath.length()) : vReq;
  }
}
