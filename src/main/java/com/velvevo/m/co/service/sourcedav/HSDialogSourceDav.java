/*
 * Serves WebDAV requests over a tree of sources obtained from the owning WServiceSourceDav. Each
 * handler first resolves the request path into fSource through xLoadSource, or through
 * xCheckSource, which also records 404 or 409 errors. It then checks numbered permissions on that
 * source, stores an HTTP result object in fPageResultatDav and returns itself. The PROPFIND
 * handlers walk the tree recursively down to the requested depth, capped at sPropfindMaxResources
 * entries. COPY and MOVE resolve a second source from the Destination header and refuse targets
 * that equal or lie inside the source.
 */
package com.velvevo.m.co.service.sourcedav;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.HInitParamsWebdav;
import com.velvevo.m.co.dialog.webdav.HSDialogWebdav;
import com.velvevo.m.co.dialog.webdav.HWebdavResource;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.dialog.webdav.WResultatGet;
import com.velvevo.m.co.dialog.webdav.WResultatOptions;
import com.velvevo.m.co.dialog.webdav.WResultatPropfind;
import com.velvevo.m.co.dialog.webdav.WResultatSimpleStatus;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every handler casts fService to WServiceSourceDav without checking, so the service passed in
 * must be of that type.
 */
public class HSDialogSourceDav extends HSDialogWebdav {

  /**
   * Holds the source for the current request path and stays null until xLoadSource runs. Every
   * handler that reads it loads it first, except MKCOL, which works on elements directly.
   */
  protected IHSource fSource = null;

  public HSDialogSourceDav(WServiceSourceDav pService){
    super(pService);
	// Requests that are not WebDAV get the shared JSP page as their result.
	fPageResultatNonDav = sPageNonDav;
  }

  @Override
  public final boolean hNeedAuthentification(){
    // Authentication defaults to required. Only the value "N", in any case, turns it off, and an
    // exception while reading the setting is logged and leaves the default.
    boolean vResult = true;
    try {
	    vResult = ! "N".equalsIgnoreCase(((WServiceSourceDav)fService).hGetNeedAuthentification().getString(this, this.fService, null));
    }
    catch (Exception e) {
    	HLogMgr.hPublishException(e);
    }
	return vResult;
  }

  @Override
  protected String xGetPageResultatErreur(){
    return sPageNonDav;
  }
  
  /**
   * This field is static and mutable, so changing it affects every dialog instance.
   */
  public static String sPageNonDav = "/serv/sourcedav.jsp";
  /**
   * Caps the entries in one PROPFIND reply. Once the cap is reached, any remaining sources are
   * neither added nor descended into.
   */
  public static int sPropfindMaxResources = 3000;

  /**
   * These prebuilt OPTIONS answers are shared across requests. OPTIONS_FILE_READONLY is built from
   * a clone so that turning off PUT leaves OPTIONS_FILE unchanged.
   */
  public static final WResultatOptions OPTIONS_NULL = new WResultatOptions("1").hUpdateForNullRessource();
  public static final WResultatOptions OPTIONS_FILE = new WResultatOptions("1").hSetMKCOL(false);
  public static final WResultatOptions OPTIONS_FILE_READONLY = OPTIONS_FILE.hClone().hSetPUT(false);
  public static final WResultatOptions OPTIONS_NORIGHTS = new WResultatOptions("1").hUpdateForNullRessource().hSetMKCOL(false).hSetPUT(false);
  public static final WResultatOptions OPTIONS_FOLDER = new WResultatOptions("1").hSetPUT(false);

  @Override
  protected IHDialog xDoOptions() throws Exception {
    // Uses xLoadSource rather than xCheckSource so that a missing resource gets the null-resource
    // answer instead of a 404.
    int vStatus = xLoadSource();
    if (vStatus == -1){
      fPageResultatDav = OPTIONS_NULL;
    }
    else {
      // A status of 1 counts as a file and every other status as a folder. For example, status 1
      // with permission 131 but not 124 gives OPTIONS_FILE_READONLY, and status 2 with 131 gives
      // OPTIONS_FOLDER.
      if (fSource.hIsAllowed(131)){
        if (vStatus == 1){
          if (fSource.hIsAllowed(124)){
            fPageResultatDav = OPTIONS_FILE;
          }
          else {
            fPageResultatDav = OPTIONS_FILE_READONLY;
          }
        }
        else {
          fPageResultatDav = OPTIONS_FOLDER;
        }
      }
      else {
        fPageResultatDav = OPTIONS_NORIGHTS;
      }
    }
    return this;
  }

  @Override
  protected IHDialog xDoPropfindAll() throws Exception {
    // The service URL becomes the root of every returned href. When xCheckSource reports an error,
    // its error result is left in place.
    String vUrlEspace = ((WServiceSourceDav)fService).hGetUrlService(this);
    int vStatus = xCheckSource();
    // Any status from 0 upward is listed. Only 1 is treated as a document; every other status is
    // treated as a collection.
    if (vStatus > -1){
      fPageResultatDav = new WResultatPropfind();
      xAppendResultatPropfindAll(fSource, vStatus, vUrlEspace, 0);
    }
    return this;
  }

  /**
   * Depth is counted from the requested resource, which is at 0. Children are listed only while
   * pDepth < fParamEntree.fDepth, so depth 1 gives the resource plus its direct children and depth
   * 0 gives the resource alone.
   */
  protected void xAppendResultatPropfindAll(IHSource pSource, int pStatus, String pUrlEspace, int pDepth) throws Exception {
    // Relies on the caller having placed a new WResultatPropfind in fPageResultatDav.
    WResultatPropfind vResult = (WResultatPropfind)fPageResultatDav;
    int vStatusSrc = pSource.hGetStatus();
    // Rereads the source's own status instead of using pStatus, so a child reporting -1 is dropped
    // together with its subtree.
    if (vStatusSrc > -1 && vResult.hGetSize() < sPropfindMaxResources){
      HWebdavResource vResource = xCreateWebdavResource(pSource);
      vResult.hAddResource(vResource);
      vResource.hSetUrlRoot(pUrlEspace);
      vResource.hSetUriInRoot(pSource.hGetUri());
      // Pas de date de modification si la source n'en fournit pas
      long vDate = pSource.hGetLastModif();
      if (vDate > 0L){
        vResource.hSetModifDate(new Date(vDate));
      }
      if (pStatus == 1){
        // An empty resource type marks a plain document, and only documents have their size read.
        vResource.hSetResourceType("");
        vResource.hSetContentLength(pSource.hGetSize());
      }
      else {
        vResource.hSetResourceType("collection");
        if (pDepth < fParamEntree.fDepth){
          List vFils = new ArrayList();
          pSource.hListSourceChilds(vFils);
          for (int i = 0; i < vFils.size(); i++){
            IHSource vSourceFils = (IHSource)vFils.get(i);
            xAppendResultatPropfindAll(vSourceFils, vSourceFils.hGetStatus(), pUrlEspace, pDepth + 1);
          }
        }
      }
    }
  }

  @Override
  protected IHDialog xDoPropfindFilter() throws Exception {
    String vUrlEspace = ((WServiceSourceDav)fService).hGetUrlService(this);
    int vStatus = xCheckSource();
    if (vStatus > -1){
      fPageResultatDav = new WResultatPropfind();
      xAppendResultatPropfindFilter(fSource, vStatus, vUrlEspace, 0);
    }
    return this;
  }

  /**
   * Walks the tree the same way as xAppendResultatPropfindAll, but sets only the properties the
   * request names, each tested through xIsPropertyRequired. Unlike that method, it does not
   * recheck the source's status.
   */
  protected void xAppendResultatPropfindFilter(IHSource pSource, int pStatus, String pUrlEspace, int pDepth) throws Exception {
    WResultatPropfind vResult = (WResultatPropfind)fPageResultatDav;
    HWebdavResource vResource = xCreateWebdavResource(pSource);
    if (vResult.hGetSize() < sPropfindMaxResources){
      vResult.hAddResource(vResource);
      vResource.hSetUrlRoot(pUrlEspace);
      vResource.hSetUriInRoot(pSource.hGetUri());
      // Pas de date de modification si la source n'en fournit pas
      if (xIsPropertyRequired("DAV:", "getlastmodified")){
        long vDate = pSource.hGetLastModif();
        if (vDate > 0L){
          vResource.hSetModifDate(new Date(vDate));
        }
      }
      if (xIsPropertyRequired("DAV:", "displayname")){
        // The display name is built from the resource path, not read from the source.
        vResource.hConstructDisplayNameFromPath();
      }
      if (pStatus == 1){
        if (xIsPropertyRequired("DAV:", "resourcetype")){
          vResource.hSetResourceType("");
        }
        if (xIsPropertyRequired("DAV:", "getcontentlength")){
          vResource.hSetContentLength(pSource.hGetSize());
        }
      }
      else {
        vResource.hSetResourceType("collection");
        if (pDepth < fParamEntree.fDepth){
          List vFils = new ArrayList();
          pSource.hListSourceChilds(vFils);
          for (int i = 0; i < vFils.size(); i++){
            IHSource vSourceFils = (IHSource)vFils.get(i);
            xAppendResultatPropfindFilter(vSourceFils, vSourceFils.hGetStatus(), pUrlEspace, pDepth + 1);
          }
        }
      }
    }
  }

  /**
   * fParamEntree.fContent is cast to ArrayList and read in steps of three. With entries ns1,
   * name1, x, ns2, name2, y, the pairs at indices 0 and 3 are compared. Matching is exact and
   * case-sensitive, and an empty list means no property is required.
   */
  protected boolean xIsPropertyRequired(String pNameSpace, String pProperty){
    // La liste contient des triplets dont les deux premiers sont l'espace de noms et le nom de la propriete
    ArrayList vList = (ArrayList)fParamEntree.fContent;
    for (int i = 0; i < vList.size(); i += 3){
      if (((String)vList.get(i)).equals(pNameSpace) && ((String)vList.get(i + 1)).equals(pProperty)){
        return true;
      }
    }
    return false;
  }

  @Override
  protected IHDialog xDoPropfindName() throws Exception {
    // A PROPFIND that asks only for property names gets the full listing.
    return xDoPropfindAll();
  }

  @Override
  protected IHDialog xDoGetHeadDownload(boolean pWithBody) throws Exception {
    // A document gets its content and a folder gets 204 if permission 2 is held. For status 0
    // nothing is set here, and for -1 and -2 the error from xCheckSource stands.
    int vStatus = xCheckSource();
    if (vStatus == 1){
      if (fSource.hIsAllowed(1)){
        // Declaration des variables
        IHSource vDocSource;
        WResultatGet vResult;
        // Recuperation des variables
        vDocSource = fSource;
        // Construction de la ressource demandee
        vResult = new WResultatGet();
        long vDate = vDocSource.hGetLastModif();
        if (vDate > 0L){
          vResult.hSetLastModifDate(vDate);
        }
        vResult.hSetLength(vDocSource.hGetSize());
        String vContentType = vDocSource.hGetContentType();
        if (vContentType == null){
          // When the source reports no content type, the MIME type is guessed from its URI.
          vContentType = HMimeMgr.hGetMimeMgr(null).hGetMimeFromUrl(vDocSource.hGetUri());
        }
        vResult.hSetContentType(vContentType);
        // Pour les fichiers dupliques, le ContentLocation est le
        // vrai
        // chemin du fichier
        if (!fParamEntree.fPathRessource.equals(vDocSource.hGetUri())){
          vResult.hSetContentLocation(vDocSource.hGetUri());
        }
        if (pWithBody){
          // The input stream is not closed here; it is left with the result object.
          vResult.hSetInputStream(vDocSource.hGetInputStream());
          // Only the download action attaches a file name to the result.
          if (hGetCdAction() == "Download"){
            vResult.hSetDownloadNameFile(fSource.hGetName());
          }
        }
        fPageResultatDav = vResult;
      }
      else {
        fPageResultatDav = new WResultatSimpleStatus(403);
      }
    }
    else if (vStatus == 2){
      if (fSource.hIsAllowed(2)){
        fPageResultatDav = new WResultatSimpleStatus(204);
      }
      else {
        fPageResultatDav = new WResultatSimpleStatus(403);
      }
    }
    return this;
  }

  @Override
  protected IHDialog xDoPut() throws Exception {
    // Uses xLoadSource so that a missing target can be created: status -1 gives 201 Created and an
    // existing document gives 204. A folder target is rejected with 409.
    int vStatus = xLoadSource();
    if (vStatus == 2){
      fPageResultatDav = new WResultatError(409);
    }
    else if (fSource.hIsAllowed(4)){
      OutputStream vStream = fSource.hGetOutputStream();
      try {
        // For PUT, fParamEntree.fContent is the raw request body as an InputStream, whereas
        // PROPFIND filtering reads the same field as a property list.
        HStream.hWrite((InputStream)fParamEntree.fContent, vStream);
        fPageResultatDav = new WResultatSimpleStatus(vStatus == -1 ? 201 : 204);
      }
      finally {
        // The finally block closes the output stream even when the copy throws. The exception then
        // propagates and fPageResultatDav keeps its previous value.
        if (vStream != null) vStream.close();
      }
    }
    else {
      fPageResultatDav = new WResultatError(403);
    }
    return this;
  }

  @Override
  protected IHDialog xDoCopy() throws Exception {
    // Checks run in this order: source existence, Destination header present, destination mappable
    // into this service's URL space (502 if not), no self-containment, overwrite allowed,
    // permissions. Any exception from hCopyFrom propagates to the caller.
    String vUrlEspace = ((WServiceSourceDav)hGetService()).hGetUrlService(this);
    IHSource vServ = ((WServiceSourceDav)fService).hGetDocServeur(this);
    int vStatusSrc = xLoadSource();
    if (vStatusSrc == -1){
      fPageResultatDav = new WResultatError(404);
      return this;
    }
    else if (vStatusSrc == -2){
      fPageResultatDav = new WResultatError(409);
      return this;
    }
    if (fParamEntree.fDestination == null){
      fPageResultatDav = new WResultatError(400);
      return this;
    }
    String vUrlDst = fParamEntree.hExtractDestPath(vUrlEspace);
    if (vUrlDst == null){
      fPageResultatDav = new WResultatError(502);
      return this;
    }
    IHSource vDst = vServ.hFindSource(vUrlDst);
    // For source /a/b: destination /a/b/c matches the prefix and has '/' at index 4, so it gets
    // 403. /a/b has equal length and also gets 403. /a/bc has 'c' at index 4 and is allowed.
    if (vDst.hGetUri().startsWith(fSource.hGetUri()) && (fSource.hGetUri().length() == vDst.hGetUri().length() || vDst.hGetUri().charAt(fSource.hGetUri().length()) == '/')){
      fPageResultatDav = new WResultatError(403);
      return this;
    }
    int vStatutDst = vDst.hGetStatus();
    // An existing destination without the Overwrite flag gets 412 Precondition Failed.
    if ((vStatutDst != -1) && (!fParamEntree.fOverwrite)){
      fPageResultatDav = new WResultatError(412);
      return this;
    }
    // On verifie les droits...
    // Cela depend du type de ressource source et dest mais il faut avoir le
    // droit de lecture sur la source dans tous les cas
    if (vStatusSrc == 1){
      // A document copy needs permission 4 on the destination, permission 32 as well when the
      // destination does not exist yet, and permission 1 on the source.
      if ((!vDst.hIsAllowed(4)) || (vStatutDst == -1 && !vDst.hIsAllowed(32)) || (!fSource.hIsAllowed(1))) {
        fPageResultatDav = new WResultatError(403);
        return this;
      }
      vDst.hCopyFrom(fSource);
    }
    else {
      // A folder copy needs permission 64 on the destination and 2 on the source. Replacing an
      // existing destination additionally needs 16 on it.
      if (vStatutDst == -1){
        if ((!vDst.hIsAllowed(64)) || (!fSource.hIsAllowed(2)))  {
          fPageResultatDav = new WResultatError(403);
          return this;
        }
        vDst.hCopyFrom(fSource);
      }
      else {
        if ((!vDst.hIsAllowed(16)) || (!vDst.hIsAllowed(64)) || (!fSource.hIsAllowed(2))) {
          fPageResultatDav = new WResultatError(403);
          return this;
        }
        vDst.hCopyFrom(fSource);
      }
    }
    // Returns 201 when the destination was new and 204 when it was replaced.
    fPageResultatDav = new WResultatSimpleStatus(vStatutDst == -1 ? 201 : 204);
    return this;
  }

  @Override
  protected IHDialog xDoMove() throws Exception {
    // Runs the same checks as COPY. On top of those, the source needs permission 8 when it is a
    // document and 16 when it is a folder.
    String vUrlEspace = ((WServiceSourceDav)hGetService()).hGetUrlService(this);
    IHSource vServ = ((WServiceSourceDav)fService).hGetDocServeur(this);
    int vStatusSrc = xLoadSource();
    if (vStatusSrc == -1){
      fPageResultatDav = new WResultatError(404);
      return this;
    }
    else if (vStatusSrc == -2){
      fPageResultatDav = new WResultatError(409);
      return this;
    }
    if (fParamEntree.fDestination == null){
      fPageResultatDav = new WResultatError(400);
      return this;
    }
    String vUrlDst = fParamEntree.hExtractDestPath(vUrlEspace);
    if (vUrlDst == null){
      fPageResultatDav = new WResultatError(502);
      return this;
    }
    IHSource vDst = vServ.hFindSource(vUrlDst);
    int vStatutDst = vDst.hGetStatus();
    // La destination ne doit etre ni la source ni l'un de ses descendants
    if ((vDst.hGetUri().startsWith(fSource.hGetUri()))&&((fSource.hGetUri().length()==vDst.hGetUri().length())||(vDst.hGetUri().charAt(fSource.hGetUri().length())=='/'))){
      fPageResultatDav = new WResultatError(403);
      return this;
    }
    if (vStatutDst != -1){
      if (!fParamEntree.fOverwrite){
        fPageResultatDav = new WResultatError(412);
        return this;
      }
    }
    // Unlike COPY, failures from here on are caught and turned into results. WNotAllowedException
    // gives 403 and any other exception gives 500, both carrying the exception message.
    try {
      // On vérifie les droits...
      // Cela depend du type de ressource source et dest mais il faut avoir le
      // droit de suppression sur la source dans tous les cas
      if (vStatusSrc == 1){
        if ((!vDst.hIsAllowed(4)) || (vStatutDst == -1 && !vDst.hIsAllowed(32)) || (!fSource.hIsAllowed(1)) || (!fSource.hIsAllowed(8))){
          fPageResultatDav = new WResultatError(403);
          return this;
        }
      }
      else {
        if (vStatutDst == -1){
          if ((!vDst.hIsAllowed(64)) || (!fSource.hIsAllowed(2)) || (!fSource.hIsAllowed(16))){
            fPageResultatDav = new WResultatError(403);
            return this;
          }
        }
        else {
          if ((!vDst.hIsAllowed(16)) || (!vDst.hIsAllowed(64)) || (!fSource.hIsAllowed(2)) || (!fSource.hIsAllowed(16))) {
            fPageResultatDav = new WResultatError(403);
            return this;
          }
        }
      }
      // An existing destination is removed before hMoveFrom runs, and the catch blocks below do
      // not restore it.
      if (vStatutDst != -1){
        vServ.hFindElemByPath(vDst.hGetUri()).hRemove();
      }
      vDst.hMoveFrom(fSource);
      fPageResultatDav = new WResultatSimpleStatus(vStatutDst == -1 ? 201 : 204);
    }
    catch (WNotAllowedException e) {
      fPageResultatDav = new WResultatError(403, HLogMgr.hGetMessage(e));
    }
    catch (Exception e) {
      fPageResultatDav = new WResultatError(500, HLogMgr.hGetMessage(e));
    }
    return this;
  }

  @Override
  protected IHDialog xDoDelete() throws Exception {
    // Statuses 1 and 2 pick the permission to check. Every other status, including 0 and -2, ends
    // as 404, which replaces the 409 that xCheckSource set for -2.
    int vStatus = xCheckSource();
    if (vStatus == 1){
      // Un fichier : on le supprime si l'on a le droit
      if (fSource.hIsAllowed(8)){
        // A false return from hRemove is reported as 409 Conflict.
        if (fSource.hRemove()){
          fPageResultatDav = new WResultatSimpleStatus(204);
        }
        else {
          fPageResultatDav = new WResultatError(409);
        }
      }
      else {
        fPageResultatDav = new WResultatError(403);
      }
    }
    else if (vStatus == 2){
      // Un répertoire : on le supprime si l'on a le droit
      if (fSource.hIsAllowed(16)){
        if (fSource.hRemove()){
          fPageResultatDav = new WResultatSimpleStatus(204);
        }
        else {
          fPageResultatDav = new WResultatError(409);
        }
      }
      else {
        fPageResultatDav = new WResultatError(403);
      }
    }
    else {
      // Rien : on ne peut rien supprimer
      fPageResultatDav = new WResultatError(404);
    }
    return this;
  }

  @Override
  protected IHDialog xDoMkcol() throws Exception {
    // Works on IHSourceElem from the document server directly, so fSource is never set for MKCOL.
    IHSource vServ = ((WServiceSourceDav)fService).hGetDocServeur(this);
    IHSourceElem vSrc = vServ.hFindElemByPath(fParamEntree.fPathRessource);
    if (vSrc.hIsAllowed(64)){
    	if (vSrc.hNewFolder()){
    		fPageResultatDav = new WResultatSimpleStatus(201);
    	}
    	else {
    		// After a failed creation, the status comes from a fresh lookup of the path: -1 gives
    		// 403, -2 gives 409, and anything else gives 405 Method Not Allowed.
    		int vStatut = vServ.hFindElemByPath(fParamEntree.fPathRessource).hGetStatus();
    		if (vStatut == -1){
    			fPageResultatDav = new WResultatError(403);
    		}
    		else if (vStatut == -2){
    			fPageResultatDav = new WResultatError(409);
    		}
    		else {
    			fPageResultatDav = new WResultatError(405);
    		}
    	}
    }
    else {
      fPageResultatDav = new WResultatError(403);
    }
    return this;
  }

  /** Ouverture de l'interface Webdav (Init) : Propfind general et listage de la racine **/
  @Override
  protected IHDialog xDoInit() throws Exception {

    // Sets depth 1 and path "/" on the initializer parameters before the root PROPFIND runs. The
    // listing ends up in fPageResultatDav; the call's return value is ignored.
    HInitParamsWebdav vParam = (HInitParamsWebdav)hGetParamsInitializer(null);
    // Parametres de l'appel propfind a la racine
    vParam.fDepth = 1;
    vParam.fProtocolDav = false;
    vParam.fPathRessource = "/";

    // Appel propfind racine
    xDoPropfindAll();

    return this;
  }

  /** Verifie que la ressource est valide **/
  protected int xCheckSource() throws Exception {
	// Returns the status unchanged so callers can branch on it. Only -1 and -2 get an error result
	// here; statuses 0, 1 and 2 are left to the caller.
	int vStatus = xLoadSource();
	if (vStatus == -1){
	  fPageResultatDav = new WResultatError(404);
	}
	else if (vStatus == -2){
	  fPageResultatDav = new WResultatError(409);
	}
    return vStatus;
  }

  protected int xLoadSource() throws Exception {
    // On trouve la source avec l'url
    String vUrl = fParamEntree.fPathRessource;
    // The status is read without a null check, so this relies on hFindSource returning a source
    // object even for a missing path, whose absence then shows as status -1.
    fSource = ((WServiceSourceDav)fService).hGetDocServeur(this).hFindSource(vUrl);
    // Status:
    // -1 : Element non trouve
    // 0 : Element non lisible
    // 1 : Document
    // 2 : Dossier
    int vStatus = fSource.hGetStatus();
    return vStatus;
  }

  protected HWebdavResource xCreateWebdavResource(IHSource pSource) throws Exception {
    // Both PROPFIND walks create their resources through this method, so a subclass can override
    // it to return a different resource type.
    return new HSourceDavResource(pSource);
  }
}
