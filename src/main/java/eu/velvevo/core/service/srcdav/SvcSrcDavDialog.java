package eu.velvevo.core.service.srcdav;

import com.velvevo.m.co.dialog.webdav.WResultatMultiStatus;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespError;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.core.webdav.HttpRespOptions;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.universe.execframe.IExecFrame;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

/**
 * Dialogue webdav (classe 1) sur un arbre de sources : GET, HEAD, PUT, MKCOL, DELETE, COPY, MOVE,
 * PROPFIND et OPTIONS ; PROPPATCH est refusé (les propriétés ne sont pas modifiables), LOCK et
 * UNLOCK ne sont pas servis. Le résultat de l'action est la réponse http du dialogue.
 * <br>La sous-classe donne la racine de l'arbre et peut restreindre chaque méthode (hasPermFor...).
 */
public abstract class SvcSrcDavDialog extends SvcDialogBase {

  public static final String CDACTION_GET = "GET";
  public static final String CDACTION_HEAD = "HEAD";
  public static final String CDACTION_PUT = "PUT";
  public static final String CDACTION_MKCOL = "MKCOL";
  public static final String CDACTION_DELETE = "DELETE";
  public static final String CDACTION_COPY = "COPY";
  public static final String CDACTION_MOVE = "MOVE";
  public static final String CDACTION_PROPFIND = "PROPFIND";
  public static final String CDACTION_PROPPATCH = "PROPPATCH";
  public static final String CDACTION_OPTIONS = "OPTIONS";
  public static final String CDACTION_LOCK = "LOCK";
  public static final String CDACTION_UNLOCK = "UNLOCK";

  /** Réponse à OPTIONS, partagée : la copier (duplicate) pour la modifier. */
  protected static final HttpRespOptions sOptions = new HttpRespOptions(HttpRespOptions.DAVVERSION_1);

  /** Source de la requête, chargée par {@link #xLoadSource()}. */
  protected ISrcNode fSource = null;

  /** Chemin de la ressource dans l'url, après celle du service. */
  protected String fParamPathRes = "";

  /** Chemin de la destination (COPY, MOVE), après l'url du service. */
  protected String fParamPathDest = null;

  /**
   * MAX_VALUE stands for infinite depth and is passed unchanged down the PROPFIND recursion. With
   * 0 only the resource is listed; with 1 its children are added.
   */
  protected int fParamDepth = Integer.MAX_VALUE;

  /**
   * Defaults to true, so an existing target is replaced unless the request says otherwise.
   */
  protected boolean fParamOverwrite = true;

  /** Contenu d'un PUT. */
  protected InputStream fParamContent = null;

  /** Chemin de l'url du service, pour les href des réponses PROPFIND. */
  protected String fParamBaseUrl = "";

  /** Réponse http du dialogue. */
  protected Object fDialogResult = null;

  public SvcSrcDavDialog(IService pService) {
    super(pService);
  }

  public void setParamPathRes(String pPathRes) {
    fParamPathRes = pPathRes;
  }

  public void setParamPathDest(String pPathDest) {
    fParamPathDest = pPathDest;
  }

  public void setParamDepth(int pDepth) {
    fParamDepth = pDepth;
  }

  public void setParamOverwrite(boolean pOverwrite) {
    fParamOverwrite = pOverwrite;
  }

  public void setParamContent(InputStream pContent) {
    fParamContent = pContent;
  }

  public void setParamBaseUrl(String pBaseUrl) {
    fParamBaseUrl = pBaseUrl;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GET;
  }

  /** La réponse est celle de l'action, sauf émetteur déclaré pour le service. */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A result declared in the exec frame takes precedence over this dialog's HTTP response.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : fDialogResult;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    if (CDACTION_GET.equals(vCdAction) || CDACTION_HEAD.equals(vCdAction)) return xDoGet();
    if (CDACTION_PUT.equals(vCdAction)) return xDoPut();
    if (CDACTION_MKCOL.equals(vCdAction)) return xDoMkcol();
    if (CDACTION_DELETE.equals(vCdAction)) return xDoDelete();
    if (CDACTION_COPY.equals(vCdAction)) return xDoCopyMove(false);
    if (CDACTION_MOVE.equals(vCdAction)) return xDoCopyMove(true);
    if (CDACTION_PROPFIND.equals(vCdAction)) return xDoPropfind();
    if (CDACTION_OPTIONS.equals(vCdAction)) return xDoOptions();
    // PROPPATCH answers 403 (properties are read-only), whereas LOCK and UNLOCK answer 405 (not
    // served).
    if (CDACTION_PROPPATCH.equals(vCdAction)) return xResult(new HttpRespError(HttpServletResponse.SC_FORBIDDEN));
    if (CDACTION_LOCK.equals(vCdAction) || CDACTION_UNLOCK.equals(vCdAction)) return xResult(new HttpRespError(HttpServletResponse.SC_METHOD_NOT_ALLOWED));
    // Any other action is left to the base dialog.
    return super.xExecuteDialog();
  }

  //---------------- Arbre des sources : à donner ou préciser par la sous-classe ----------------//

  /** Racine de l'arbre servi. */
  protected abstract ISrcNode xGetRoot() throws Exception;

  /** Chemin de la source de la requête depuis la racine. */
  protected String xGetPathFromRoot() throws Exception {
    return fParamPathRes;
  }

  /** Charge la source de la requête (fSource) et rend son statut (1 fichier, 2 dossier, négatif : absente). */
  protected int xLoadSource() throws Exception {
    // The node is looked up once per dialog and reused by later calls, but its status is read
    // afresh each time.
    if (fSource == null) fSource = xGetRoot().findNodeByUri(xGetPathFromRoot());
    return fSource.getContentStatus();
  }

  /** Noeud de la destination d'un COPY ou d'un MOVE. */
  protected ISrcNode xGetDst(String pDstPath) throws Exception {
    return xGetRoot().findNodeByUri(pDstPath);
  }

  /** Vrai si la destination est la source ou un de ses descendants. */
  protected boolean xIsDstInSrc(ISrcNode pDst, ISrcNode pSource) {
    String vSrc = pSource.getSrcUri();
    String vDst = pDst.getSrcUri();
    // The trailing "/" keeps siblings apart: "/a/bc" is not inside "/a/b", but "/a/b/c" is. Equal
    // uris count as inside.
    return vDst.equals(vSrc) || vDst.startsWith(vSrc.endsWith("/") ? vSrc : vSrc + "/");
  }

  /** Un GET sur un dossier rend la liste html de ses enfants (sinon il est refusé). */
  protected boolean isRenderHtmlPageOnFolder() {
    return false;
  }

  // Restrictions : aucune à ce niveau ; les sous-classes y ajoutent les leurs.

  protected boolean hasPermForRead(ISrcNode pNode, int pNodeType) throws Exception {
    return true;
  }

  protected boolean hasPermForPut(ISrcNode pNode, int pNodeType) throws Exception {
    return true;
  }

  protected boolean hasPermForMkCol(ISrcNode pNode) throws Exception {
    return true;
  }

  protected boolean hasPermForRemove(ISrcNode pNode, int pNodeType) throws Exception {
    return true;
  }

  protected boolean hasPermForMove(ISrcNode pFromNode, int pFromType, ISrcNode pToNode, int pToType) {
    return true;
  }

  //---------------- Méthodes ----------------//

  protected IDialog xDoOptions() throws Exception {
    // The shared static instance is returned as is, so it must not be modified here.
    return xResult(sOptions);
  }

  protected IDialog xDoGet() throws Exception {
    int vSt = xLoadSource();
    // Existence is checked before permission, so an absent resource answers 404 even when
    // unreadable.
    if (vSt < 0) return xResult(new HttpRespError(HttpServletResponse.SC_NOT_FOUND));
    if (!hasPermForRead(fSource, vSt)) return xResult(new HttpRespError(HttpServletResponse.SC_FORBIDDEN));
    HttpRespGet vResult = new HttpRespGet();
    if (vSt == 2) {
      // A folder is only listed when the subclass allows it; otherwise GET on a folder answers
      // 405.
      if (!isRenderHtmlPageOnFolder()) return xResult(new HttpRespError(HttpServletResponse.SC_METHOD_NOT_ALLOWED));
      vResult.setStream(new BlobBytes(xBuildHtmlListing().getBytes(StandardCharsets.UTF_8)));
      vResult.setContentType("text/html; charset=UTF-8");
    } else {
      vResult.setStream(SrcFeatureStreams.wrapSrcAsBlob(fSource));
      vResult.setContentType(fSource.getContentType());
      vResult.setLength(fSource.getContentSize());
    }
    // A negative modification date is sent as 0.
    vResult.setLastModifDate(Math.max(fSource.getLastModif(), 0));
    return xResult(vResult);
  }

  protected IDialog xDoPut() throws Exception {
    int vSt = xLoadSource();
    // PUT never writes onto a folder. On an absent node it creates the file (201); on an existing
    // file it replaces it (204).
    if (vSt == 2) return xResult(new HttpRespError(HttpServletResponse.SC_METHOD_NOT_ALLOWED));
    if (!hasPermForPut(fSource, vSt)) return xResult(new HttpRespError(HttpServletResponse.SC_FORBIDDEN));
    // Overwrite false applies only when the file already exists.
    if (vSt == 1 && !fParamOverwrite) return xResult(new HttpRespError(HttpServletResponse.SC_PRECONDITION_FAILED));
    // The body is checked after permissions, so a forbidden PUT with no body answers 403, not 400.
    if (fParamContent == null) return xResult(new HttpRespError(HttpServletResponse.SC_BAD_REQUEST));
    SrcFeatureStreams.writeFrom(fSource, fParamContent);
    return xResult(new HttpRespSimpleStatus(vSt < 0 ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT));
  }

  protected IDialog xDoMkcol() throws Exception {
    int vSt = xLoadSource();
    // MKCOL only applies to an absent node. 409 when createAsFolder reports failure.
    if (vSt >= 0) return xResult(new HttpRespError(HttpServletResponse.SC_METHOD_NOT_ALLOWED));
    if (!hasPermForMkCol(fSource)) return xResult(new HttpRespError(HttpServletResponse.SC_FORBIDDEN));
    return xResult(fSource.createAsFolder() ? new HttpRespSimpleStatus(HttpServletResponse.SC_CREATED) : new HttpRespError(HttpServletResponse.SC_CONFLICT));
  }

  protected IDialog xDoDelete() throws Exception {
    int vSt = xLoadSource();
    if (vSt < 0) return xResult(new HttpRespError(HttpServletResponse.SC_NOT_FOUND));
    if (!hasPermForRemove(fSource, vSt)) return xResult(new HttpRespError(HttpServletResponse.SC_FORBIDDEN));
    fSource.removeSrc();
    return xResult(new HttpRespSimpleStatus(HttpServletResponse.SC_NO_CONTENT));
  }

  /**
   * COPY ou MOVE vers la destination : une cible existante est remplacée si Overwrite le permet ;
   * 201 si la cible a été créée, 204 si elle a été remplacée.
   */
  protected IDialog xDoCopyMove(boolean pMove) throws Exception {
    int vSt = xLoadSource();
    if (vSt < 0) return xResult(new HttpRespError(HttpServletResponse.SC_NOT_FOUND));
    if (fParamPathDest == null) return xResult(new HttpRespError(HttpServletResponse.SC_BAD_REQUEST));
    ISrcNode vDst = xGetDst(fParamPathDest);
    // Copying or moving into itself or one of its own descendants is refused before the
    // destination is even examined.
    if (xIsDstInSrc(vDst, fSource)) return xResult(new HttpRespError(HttpServletResponse.SC_FORBIDDEN));
    int vDstSt = vDst.getContentStatus();
    if (vDstSt >= 0 && !fParamOverwrite) return xResult(new HttpRespError(HttpServletResponse.SC_PRECONDITION_FAILED));
    // If the source lies inside an existing target, removing that target first would remove the
    // source with it.
    if (vDstSt >= 0 && xIsDstInSrc(fSource, vDst)) return xResult(new HttpRespError(HttpServletResponse.SC_FORBIDDEN));
    // MOVE relies on a single permission. COPY needs read on the source plus either mkcol (a
    // folder onto an absent destination) or put on the destination.
    boolean vAllowed = pMove ? hasPermForMove(fSource, vSt, vDst, vDstSt) : hasPermForRead(fSource, vSt) && (vSt == 2 && vDstSt < 0 ? hasPermForMkCol(vDst) : hasPermForPut(vDst, vDstSt));
    if (!vAllowed) return xResult(new HttpRespError(HttpServletResponse.SC_FORBIDDEN));
    // The existing target is removed first, so the copy or move replaces it instead of merging
    // into it.
    if (vDstSt >= 0) vDst.removeSrc();
    if (pMove) SrcFeatureCopyMove.move(fSource, vDst, SrcFeatureCopyMove.ITEB_REPLACE);
    else SrcFeatureCopyMove.copy(fSource, vDst, SrcFeatureCopyMove.ITEB_REPLACE);
    // The status uses the destination state read before the removal: 201 for a new target, 204 for
    // a replaced one.
    return xResult(new HttpRespSimpleStatus(vDstSt < 0 ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT));
  }

  /** Propriétés de la source et, selon la profondeur, de ses descendants (réponse 207). */
  protected IDialog xDoPropfind() throws Exception {
    int vSt = xLoadSource();
    if (vSt < 0) return xResult(new HttpRespError(HttpServletResponse.SC_NOT_FOUND));
    if (!hasPermForRead(fSource, vSt)) return xResult(new HttpRespError(HttpServletResponse.SC_FORBIDDEN));
    // The href is the base url followed by the encoded resource path, and is the one the first
    // response carries.
    String vHref = fParamBaseUrl + xEncodePath(fParamPathRes);
    return xResult(new PropfindResult(fSource, vHref, fParamDepth));
  }

  protected IDialog xResult(Object pResult) {
    fDialogResult = pResult;
    return this;
  }

  /** Encode chaque segment du chemin pour une url (les "/" restent). */
  protected static String xEncodePath(String pPath) {
    List<String> vSegs = new ArrayList<String>();
    // URLEncoder turns spaces into "+", which in a path is a literal plus, hence "%20": "my
    // file/x" gives "my%20file/x". The -1 limit keeps empty segments, so "a/b/" keeps its trailing
    // "/".
    for (String vSeg : pPath.split("/", -1)) vSegs.add(URLEncoder.encode(vSeg, StandardCharsets.UTF_8).replace("+", "%20"));
    return String.join("/", vSegs);
  }

  protected String xBuildHtmlListing() throws Exception {
    StringBuilder vBuf = new StringBuilder("<!DOCTYPE html><html><body><ul>");
    for (ISrcNode vChild : fSource.listChildrenNodes(new ArrayList<ISrcNode>())) {
      // The name is escaped for both text and attribute use. The href is url-encoded separately,
      // and folders get a trailing "/".
      String vName = vChild.getSrcName().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
      String vHref = xEncodePath(vChild.getSrcName()) + (vChild.getContentStatus() == 2 ? "/" : "");
      vBuf.append("<li><a href=\"").append(vHref).append("\">").append(vName).append("</a></li>");
    }
    return vBuf.append("</ul></body></html>").toString();
  }

  /** Réponse 207 d'un PROPFIND : nom, type de ressource, taille, type et date de chaque noeud. */
  protected class PropfindResult extends WResultatMultiStatus {

    protected ISrcNode fNode;

    protected String fHref;

    protected int fDepth;

    public PropfindResult(ISrcNode pNode, String pHref, int pDepth) {
      fNode = pNode;
      fHref = pHref;
      fDepth = pDepth;
    }

    @Override
    public void xWriteResponses(IHXmlWriter pXml) throws Exception {
      xWriteNode(pXml, fNode, fHref, fDepth);
    }

    protected void xWriteNode(IHXmlWriter pXml, ISrcNode pNode, String pHref, int pDepth) throws Exception {
      int vSt = pNode.getContentStatus();
      // Absent or unreadable nodes are left out of the multistatus together with their whole
      // subtree.
      if (vSt < 0 || !hasPermForRead(pNode, vSt)) return;
      // Folder hrefs end with "/" so that child names can be appended directly.
      String vHref = vSt == 2 && !pHref.endsWith("/") ? pHref + "/" : pHref;
      pXml.hWriteOpenTag("response");
      pXml.hWriteTag("href", vHref);
      pXml.hWriteOpenTag("propstat");
      pXml.hWriteOpenTag("prop");
      pXml.hWriteTag("displayname", pNode.getSrcName());
      long vLastModif = pNode.getLastModif();
      // A date of 0 or less is omitted.
      if (vLastModif > 0) {
        // The HTTP date form in GMT. Locale.US gives English day and month names. A new formatter
        // per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat vFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        vFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        pXml.hWriteTag("getlastmodified", vFormat.format(new Date(vLastModif)));
      }
      if (vSt == 2) {
        pXml.hWriteOpenTag("resourcetype");
        pXml.hWriteEmptyTag("collection");
        pXml.hWriteCloseTag("resourcetype");
      } else {
        pXml.hWriteEmptyTag("resourcetype");
        pXml.hWriteTag("getcontentlength", String.valueOf(pNode.getContentSize()));
        String vType = pNode.getContentType();
        if (vType != null) pXml.hWriteTag("getcontenttype", vType);
      }
      pXml.hWriteCloseTag("prop");
      pXml.hWriteTag("status", "HTTP/1.1 200 OK");
      pXml.hWriteCloseTag("propstat");
      pXml.hWriteCloseTag("response");
      if (vSt == 2 && pDepth > 0) {
        List<ISrcNode> vChildren = pNode.listChildrenNodes(new ArrayList<ISrcNode>());
        for (ISrcNode vChild : vChildren) {
          // Depth drops by one per level, except infinite depth, which stays MAX_VALUE.
          xWriteNode(pXml, vChild, vHref + xEncodePath(vChild.getSrcName()), pDepth == Integer.MAX_VALUE ? pDepth : pDepth - 1);
        }
      }
    }
  }
}
