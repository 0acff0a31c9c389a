/*
 * Serves a file-style view of a repository over WebDAV methods and over plain pages, by mapping a
 * request path to an IHFile and turning its status into a result object left in fPageResultatDav.
 * Each xDo method first calls xLoadSource, which resolves fParamEntree.fPathRessource through
 * xFindFile into fSource; xFindFile also sets fWorkspace whenever the path reaches a workspace
 * segment. The branches below treat status -1 as absent but creatable, -2 as a path that cannot
 * hold a resource, 1 as a file and 2 as a collection. The New and NewExec actions add item
 * creation through the workspace's item types, and every other action goes to the parent class.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.create.IHModuleCreate;
import com.velvevo.m.bdp.module.files.IHModuleFiles;
import com.velvevo.m.bdp.module.pres.IHModulePres;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.HInitParamsWebdav;
import com.velvevo.m.co.dialog.webdav.HSDialogWebdav;
import com.velvevo.m.co.dialog.webdav.HWebdavResource;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.dialog.webdav.WResultatGet;
import com.velvevo.m.co.dialog.webdav.WResultatOptions;
import com.velvevo.m.co.dialog.webdav.WResultatPropfind;
import com.velvevo.m.co.dialog.webdav.WResultatSimpleStatus;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HInputStreamEmpty;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class HSDialogViewFiles extends HSDialogWebdav {

  /**
   * OPTIONS uses the first for a status of -1 or -2; the file variant turns MKCOL off and the
   * folder variant turns PUT off, so a file is not offered as a collection and a collection is not
   * offered content.
   */
  public static final WResultatOptions OPTIONS_NULL = new WResultatOptions("1").hUpdateForNullRessource();
  
  public static final WResultatOptions OPTIONS_FILE = new WResultatOptions("1").hSetMKCOL(false);
  
  public static final WResultatOptions OPTIONS_FOLDER = new WResultatOptions("1").hSetPUT(false);
  
  /**
   * Action codes checked in xExecute; any other action falls through to the parent class.
   */
  public static final String CDACTION_NEW = "New";
  
  public static final String CDACTION_NEW_EXEC = "NewExec";
  
  /**
   * Non-DAV JSP pages: sPageNonDav is the default result and error page, and sPageNonDav_New is
   * chosen by the New action.
   */
  public static String sPageNonDav = "/serv/viewfiles.jsp";
  
  public static String sPageNonDav_Redirect = "/serv/viewfiles_redirect.jsp";
  
  public static String sPageNonDav_New = "/serv/viewfiles_new.jsp"; 
  
  /**
   * One entry of the list offered when adding an item, ordered by fTitle alone.
   */
  public class HItemTypeToAdd implements Comparable { 
    public IHItemType fItemType = null;
    public String fTitle = null;
    public String fIconInIhm = null;
    public String fDescConstraint = null;
    @Override
    public int compareTo(Object pObj) {
      return fTitle.compareTo(((HItemTypeToAdd)pObj).fTitle); 
    }    
  }
  
  /**
   * Upper bound on resources in one PROPFIND result: once the result holds this many, later
   * resources and their whole subtrees are left out without any error.
   */
  public static int sPropFindMaxResources = 3000;
  
  /**
   * Replaced on every xLoadSource call; fWorkspace is set inside xFindFile and keeps its previous
   * value when the path is the root.
   */
  protected IHFile fSource = null;

  protected IHWorkspace fWorkspace = null;

  /**
   * Starts with the listing page as the non-DAV result; xExecute swaps it for the New action.
   */
  public HSDialogViewFiles(WServiceViewFiles pService) {
    super(pService);
    fPageResultatNonDav = sPageNonDav;
  }
  
  public String hGetPathSource(){
    return fParamEntree.fPathRessource;
  }

  /**
   * Needs fWorkspace, so a path must already have been resolved past its workspace segment. Only
   * item types with a create module are listed; without a presentation module the title falls back
   * to code then space in parentheses, so code x in space a.b gives "x( a.b)". The list is sorted
   * by title.
   */
  public List hGetListItemTypeToAdd() throws Exception {
    List vResult = new ArrayList();
    for(Iterator vIt = fWorkspace.hGetItemTypes();vIt.hasNext();){
      IHItemType vItemType = (IHItemType)vIt.next();
      IHModuleCreate vModuleCreate = vItemType.hGetModuleCreate();
      if(vModuleCreate != null) {
        HItemTypeToAdd vItToAdd = new HItemTypeToAdd();
        vItToAdd.fItemType = vItemType;
        vItToAdd.fDescConstraint = vModuleCreate.hGetDescCodeConstraint();
        IHModulePres vModulePres = vItemType.hGetModulePres();
        if(vModulePres != null) {
          vItToAdd.fTitle = vModulePres.hGetTitleItemType();
          vItToAdd.fIconInIhm = vModulePres.hGetIconUrlInIhm(null, null);
        } else {
          vItToAdd.fTitle = vItemType.hGetCode()+ "( " + vItemType.hGetSpace() + ")";
        }
        vResult.add(vItToAdd);
      }
    }
    Collections.sort(vResult);
    return vResult;
  }

  public IHFile hGetSource() {
    return fSource;
  }

  public IHWorkspace hGetWorkspace() {
    return fWorkspace;
  }
  
  /**
   * Plain page view: forces depth 1 and non-DAV mode so xDoPropfindAll lists the resource and its
   * direct children only, taking the path from the request param and defaulting to the root "/".
   */
  protected IHDialog xDoInit() throws Exception {
    HInitParamsWebdav vParam = (HInitParamsWebdav) hGetParamsInitializer(null);
    vParam.fDepth = 1;
    vParam.fProtocolDav = false;
    vParam.fPathRessource = hGetParam();
    if (vParam.fPathRessource == null)
      vParam.fPathRessource = "/";
    xDoPropfindAll();
    return this;
  }

  protected String xGetPageResultatErreur() {
    return sPageNonDav;
  }

  /**
   * Any status other than -1, -2 or 1 is advertised as a folder.
   */
  protected IHDialog xDoOptions() throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == -1 || vStatus == -2)
      fPageResultatDav = OPTIONS_NULL;
    else if (vStatus == 1)
      fPageResultatDav = OPTIONS_FILE;
    else
      fPageResultatDav = OPTIONS_FOLDER;
    return this;
  }
  
  
  protected IHDialog xDoPropfindAll() throws Exception {
    // The service URL is the root of every resource href, with each file's path appended to it.
    String vUrlEspace = ((WServiceViewFiles)fService).hGetUrlService().hGetValue(this, fService, null);
    int vStatus = xLoadSource();
    if (vStatus == -1 || vStatus == -2)
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_FOUND);
    else {
      fPageResultatDav = new WResultatPropfind();
      xAppendResultatPropfindAll(fSource, vStatus, vUrlEspace, 0);
    }
    return this;
  }

  /**
   * Adds pSource, then for a collection recurses into its children while pDepth is below the
   * requested depth: with depth 1 the root is added at 0 and its children at 1, which stop there.
   * Each child is passed its own status, so statuses other than 1 and 2 are added without a type
   * or children.
   */
  protected void xAppendResultatPropfindAll(IHFile pSource, int pStatus, String pUrlEspace, int pDepth) throws Exception {
    WResultatPropfind vResult = (WResultatPropfind) fPageResultatDav;
    if(vResult.hGetSize() < sPropFindMaxResources) {
      HWebdavResource vResource = new HWebdavResourceItem(pSource);
      vResult.hAddResource(vResource);
      vResource.hSetUrlRoot(pUrlEspace);
      vResource.hSetUriInRoot(pSource.hGetPath());
      if (pStatus == 1) {
        vResource.hSetResourceType("");
        // Content length is set only in DAV mode; the page view leaves it unset.
        if (fParamEntree.fProtocolDav)
          vResource.hSetContentLength((int) pSource.hGetContentLength());
      } else if (pStatus == 2) {
        vResource.hSetResourceType("collection");
        if (pDepth < fParamEntree.fDepth) {
          List vFils = pSource.hFindChilds(this);
          for (int i = 0; i < vFils.size(); i++) {
            IHFile vSourceFils = (IHFile) vFils.get(i);
            xAppendResultatPropfindAll(vSourceFils, vSourceFils.hGetStatus(), pUrlEspace, pDepth + 1);
          }
        }
      }
    }
  }

  protected IHDialog xDoPropfindFilter() throws Exception {
    String vUrlEspace = ((WServiceViewFiles) fService).hGetUrlService().hGetValue(this, fService, null);
    int vStatus = xLoadSource();
    if (vStatus == -1 || vStatus == -2)
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_FOUND);
    else {
      fPageResultatDav = new WResultatPropfind();
      xAppendResultatPropfindFilter(fSource, vStatus, vUrlEspace, 0);
    }
    return this;
  }

  /**
   * Same walk as xAppendResultatPropfindAll, but each property is set only when the request asked
   * for it, except that collections always get the collection type.
   */
  protected void xAppendResultatPropfindFilter(IHFile pSource, int pStatus, String pUrlEspace, int pDepth) throws Exception {
    WResultatPropfind vResult = (WResultatPropfind) fPageResultatDav;
    HWebdavResource vResource = new HWebdavResourceItem(pSource);
    if(vResult.hGetSize() < sPropFindMaxResources) {
      vResult.hAddResource(vResource);
      vResource.hSetUrlRoot(pUrlEspace);
      vResource.hSetUriInRoot(pSource.hGetPath());
      if (xIsPropertyRequired("DAV:", "getlastmodified"))
        vResource.hSetModifDate(pSource.hGetModifDate());
      if (xIsPropertyRequired("DAV:", "displayname"))
        vResource.hConstructDisplayNameFromPath();
      if (pStatus == 1) {
        if (xIsPropertyRequired("DAV:", "resourcetype"))
          vResource.hSetResourceType("");
        if (xIsPropertyRequired("DAV:", "getcontentlength"))
          vResource.hSetContentLength((int) pSource.hGetContentLength());
      } else if (pStatus == 2) {
        vResource.hSetResourceType("collection");
        if (pDepth < fParamEntree.fDepth) {
          List vFils = pSource.hFindChilds(this);
          for (int i = 0; i < vFils.size(); i++) {
            IHFile vSourceFils = (IHFile) vFils.get(i);
            xAppendResultatPropfindFilter(vSourceFils, vSourceFils.hGetStatus(), pUrlEspace, pDepth + 1);
          }
        }
      }
    }
  }

  /**
   * fParamEntree.fContent is read as a flat list of triples of which only the namespace and name
   * are compared; ["DAV:", "displayname", x, "DAV:", "getlastmodified", y] matches both
   * properties.
   */
  protected boolean xIsPropertyRequired(String pNameSpace, String pProperty) {
    ArrayList vList = (ArrayList) fParamEntree.fContent;
    for (int i = 0; i < vList.size(); i += 3) {
      if (((String) vList.get(i)).equals(pNameSpace) && ((String) vList.get(i + 1)).equals(pProperty))
        return true;
    }
    return false;
  }

  /**
   * Name-only requests get the same answer as allprop.
   */
  protected IHDialog xDoPropfindName() throws Exception {
    return xDoPropfindAll();
  }

  /**
   * Only files are returned; collections answer 204 and any other status 404. The stream is opened
   * only when pWithBody is true, while date and length are always set, a missing date being sent
   * as 0.
   */
  protected IHDialog xDoGetHeadDownload(boolean pWithBody) throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == 1) {
      WResultatGet vResult = new WResultatGet();
      if (pWithBody) {
        vResult.hSetStream(fSource.hReadStream(this));
        if (hGetCdAction() == "Download")
          vResult.hSetDownloadNameFile(fSource.hGetName());
      }
      Date vDate = fSource.hGetModifDate();
      vResult.hSetLastModifDate(vDate != null ? vDate.getTime() : 0);
      vResult.hSetLength((int) fSource.hGetContentLength());
      fPageResultatDav = vResult;
    } else if (vStatus == 2)
      fPageResultatDav = new WResultatSimpleStatus(HttpServletResponse.SC_NO_CONTENT);
    else
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_FOUND);
    return this;
  }

  /**
   * Status -2 cannot take content and gives 409. Otherwise the request body, or an empty stream
   * when there is none, is written; a 204 from the write becomes 201 when the source was absent
   * (-1), and any other code is sent back as an error.
   */
  protected IHDialog xDoPut() throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == -2)
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_CONFLICT);
    else {
      int vRes = fSource.hWriteStream(fParamEntree.fContent != null ? (InputStream) fParamEntree.fContent : HInputStreamEmpty.sSingleton, this);
      if (vRes == HttpServletResponse.SC_NO_CONTENT)
        fPageResultatDav = new WResultatSimpleStatus(vStatus == -1 ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
      else
        fPageResultatDav = new WResultatError(vRes);
    }
    return this;
  }

  /**
   * Checks run in order: the source must exist (404), a Destination is required (400), it must
   * resolve under this service's URL (502 when hExtractDestPath gives null), it must differ from
   * the source and lie outside it (403), a -2 destination gives 409, and an existing one needs
   * Overwrite (412).
   */
  protected IHDialog xDoCopy() throws Exception {
    String vUrlEspace = ((WServiceViewFiles) hGetService()).hGetUrlService().hGetValue(this, fService, null);
    int vStatusSrc = xLoadSource();
    if (vStatusSrc == -1 || vStatusSrc == -2) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_FOUND);
      return this;
    }
    if (fParamEntree.fDestination == null) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_BAD_REQUEST);
      return this;
    }
    String vUrlDst = fParamEntree.hExtractDestPath(vUrlEspace);
    if (vUrlDst == null) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_BAD_GATEWAY);
      return this;
    }
    IHFile vDst = xFindFile(vUrlDst);
    if (vDst.equals(fSource)) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_FORBIDDEN);
      return this;
    }
    // Refuses copying into the source's own subtree: with source /w/a, destination /w/a/b is
    // refused, while /w/ab passes because the character after the prefix is not '/'.
    if (vUrlDst.startsWith(fSource.hGetPath()) && vUrlDst.length() > fSource.hGetPath().length() && vUrlDst.charAt(fSource.hGetPath().length()) == '/') {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_FORBIDDEN);
      return this;
    }
    int vStatutDst = vDst.hGetStatus();
    if (vStatutDst == -2) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_CONFLICT);
      return this;
    }
    if (vStatutDst != -1 && !fParamEntree.fOverwrite) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_PRECONDITION_FAILED);
      return this;
    }

    WResultatCopyMoveDel vResMulti = new WResultatCopyMoveDel();
    int vRes = vDst.hCopyFrom(fSource, vResMulti, this, null);
    // A clean 204 becomes 201 when the destination was absent; per-resource failures collected in
    // vResMulti take precedence over the return code and are sent as a multi-status prefixed with
    // the service URL.
    if (vRes == HttpServletResponse.SC_NO_CONTENT && vResMulti.hCountResponses() == 0)
      fPageResultatDav = new WResultatSimpleStatus(vStatutDst == -1 ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
    else if (vResMulti.hCountResponses() > 0) {
      vResMulti.hSetUrlPrefix(vUrlEspace);
      fPageResultatDav = vResMulti;
    } else
      fPageResultatDav = new WResultatError(vRes);
    return this;
  }

  /**
   * Same checks and result mapping as xDoCopy, except that a destination resolving to the source
   * itself is a rename instead of an error.
   */
  protected IHDialog xDoMove() throws Exception {
    String vUrlEspace = ((WServiceViewFiles) hGetService()).hGetUrlService().hGetValue(this, fService, null);
    int vStatusSrc = xLoadSource();
    if (vStatusSrc == -1 || vStatusSrc == -2) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_FOUND);
      return this;
    }
    if (fParamEntree.fDestination == null) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_BAD_REQUEST);
      return this;
    }
    String vUrlDst = fParamEntree.hExtractDestPath(vUrlEspace);
    if (vUrlDst == null) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_BAD_GATEWAY);
      return this;
    }
    IHFile vDst = xFindFile(vUrlDst);
    // Read before the rename branch, which also uses it to choose between 201 and 204.
    int vStatutDst = vDst.hGetStatus();
    if (vDst.equals(fSource)) {
      // meme fichier => maj de nom pour correspondre a la derniere partie de l'url
      String vNewName = vUrlDst;
      // Takes the last path segment, ignoring one trailing slash: /w/a/Foo/ and /w/a/Foo both give
      // Foo, and a URL without '/' is used whole.
      int vLastSlash = vUrlDst.lastIndexOf('/');
      if (vLastSlash >= 0) {
        if (vLastSlash == vUrlDst.length() - 1) {
          vNewName = vUrlDst.substring(0, vLastSlash);
          vLastSlash = vNewName.lastIndexOf('/');
          if (vLastSlash >= 0)
            vNewName = vNewName.substring(vLastSlash + 1);
        } else
          vNewName = vUrlDst.substring(vLastSlash + 1);
      }
      // An unchanged name would change nothing, so it is refused with 403.
      if (fSource.hGetName().equals(vNewName)) {
        fPageResultatDav = new WResultatError(HttpServletResponse.SC_FORBIDDEN);
        return this;
      }
      WResultatCopyMoveDel vResMulti = new WResultatCopyMoveDel();
      int vRes = vDst.hChangeCasse(vNewName, vResMulti, this);
      if (vRes == HttpServletResponse.SC_NO_CONTENT && vResMulti.hCountResponses() == 0)
        fPageResultatDav = new WResultatSimpleStatus(vStatutDst == -1 ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
      else if (vResMulti.hCountResponses() > 0) {
        vResMulti.hSetUrlPrefix(vUrlEspace);
        fPageResultatDav = vResMulti;
      } else
        fPageResultatDav = new WResultatError(vRes);
      return this;
    }
    if (vUrlDst.startsWith(fSource.hGetPath()) && vUrlDst.length() > fSource.hGetPath().length() && vUrlDst.charAt(fSource.hGetPath().length()) == '/') {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_FORBIDDEN);
      return this;
    }
    if (vStatutDst == -2) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_CONFLICT);
      return this;
    }
    if (vStatutDst != -1 && !fParamEntree.fOverwrite) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_PRECONDITION_FAILED);
      return this;
    }

    WResultatCopyMoveDel vResMulti = new WResultatCopyMoveDel();
    int vRes = vDst.hMoveFrom(fSource, vResMulti, this, null);
    if (vRes == HttpServletResponse.SC_NO_CONTENT && vResMulti.hCountResponses() == 0)
      fPageResultatDav = new WResultatSimpleStatus(vStatutDst == -1 ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
    else if (vResMulti.hCountResponses() > 0) {
      vResMulti.hSetUrlPrefix(vUrlEspace);
      fPageResultatDav = vResMulti;
    } else
      fPageResultatDav = new WResultatError(vRes);
    return this;
  }

  /**
   * Unlike copy and move, a 204 from hRemove is returned even if vResMulti holds responses;
   * otherwise collected responses give a multi-status and none gives a plain error with the
   * returned code.
   */
  protected IHDialog xDoDelete() throws Exception {
    String vUrlEspace = ((WServiceViewFiles) fService).hGetUrlService().hGetValue(this, fService, null);
    int vStatus = xLoadSource();
    if (vStatus == -1 || vStatus == -2)
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_FOUND);
    else {
      WResultatCopyMoveDel vResMulti = new WResultatCopyMoveDel();
      int vRes = fSource.hRemove(vResMulti, this);
      if (vRes == HttpServletResponse.SC_NO_CONTENT)
        fPageResultatDav = new WResultatSimpleStatus(HttpServletResponse.SC_NO_CONTENT);
      else if (vResMulti.hCountResponses() > 0) {
        vResMulti.hSetUrlPrefix(vUrlEspace);
        fPageResultatDav = vResMulti;
      } else
        fPageResultatDav = new WResultatError(vRes);
    }
    return this;
  }

  /**
   * Only an absent resource (-1) can be created: -2 gives 403 and an existing one 405. Creation
   * calls hWriteStream with null instead of a body, and its 204 is reported as 201.
   */
  protected IHDialog xDoMkcol() throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == -2)
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_FORBIDDEN);
    else if (vStatus != -1)
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    else {
      int vRes = fSource.hWriteStream(null, this);
      if (vRes == HttpServletResponse.SC_NO_CONTENT)
        fPageResultatDav = new WResultatSimpleStatus(HttpServletResponse.SC_CREATED);
      else
        fPageResultatDav = new WResultatError(vRes);
    }
    return this;
  }

  /**
   * @return Le statut de la source chargee
   * @throws Exception
   */
  protected int xLoadSource() throws Exception {
    // Must run before any xDo method reads fSource, since it replaces it each time.
    fSource = xFindFile(fParamEntree.fPathRessource);
    return fSource.hGetStatus();
  }

    /**
     * Splits a path into workspace, dotted space, item code and an optional resource path inside
     * the item. For /wsp/a/b/doc.xml/img/p.png it gives workspace wsp, space a.b, code doc.xml and
     * resource /img/p.png; the segment holding the first '.' is the code. With no '.' after the
     * workspace the path is a space, so /wsp/a/b gives HFileSpace for a.b. An unknown workspace
     * throws.
     */
    protected IHFile xFindFile(String pUrl) throws Exception {
    String vUrl = pUrl;
    IHRepository vRepos = ((WServiceViewFiles) fService).hGetRepository(this);
    // Cas de la racine
    if (vUrl == null || vUrl.length() == 0 || vUrl.length() == 1 && vUrl.charAt(0) == '/')
      return new HFileRoot(vRepos);

    // A leading '/' is optional; the workspace code runs to the next '/' or, when there is none,
    // to the end.
    int vOffStart = vUrl.charAt(0) == '/' ? 1 : 0;
    int vOffs = vUrl.indexOf('/', vOffStart);
    String vCodeWsp = null;
    if(vOffs > 0) {
      vCodeWsp = vUrl.substring(vOffStart, vOffs);
      vOffStart = vOffs + 1;
    } else {
      vCodeWsp = vOffStart > 0 ? vUrl.substring(vOffStart) : vUrl;
      vOffStart = vUrl.length();
    }
    fWorkspace = vRepos.hGetWorkspace(vCodeWsp, false);
    if(fWorkspace == null)
      throw HLogMgr.hNewException("Workspace '" + vCodeWsp + "' unknown.");
    // si fin chaine, alors on demande l'espace racine d'un workspace
    if (vOffStart >= vUrl.length())
      return new HFileWsp(fWorkspace);
      
    int vNextPoint = vUrl.indexOf('.', vOffStart);
    if (vNextPoint < 0)
      return new HFileSpace(fWorkspace, vUrl.substring(vOffStart).replace('/', '.'), -99);
    vOffs = vUrl.lastIndexOf('/',vNextPoint);
    // A code directly under the workspace, as in /wsp/doc.xml, has no '/' between workspace and
    // dot, so its space is the empty string.
    String vSpace = vOffs < vOffStart ? "" : vUrl.substring(vOffStart,vOffs).replace('/','.');
    vOffStart = vOffs + 1;
    vOffs = vUrl.indexOf('/', vOffStart);
    String vCode;
    String vResUri;
    if (vOffs > 0) {
      vCode = vUrl.substring(vOffStart, vOffs);
      vResUri = vUrl.substring(vOffs);
    }
    else {
      vCode = vUrl.substring(vOffStart);
      vResUri = null;
    }
    // Space and code must both pass HQCode validation with a result of 0; otherwise the path
    // resolves to a conflict.
    if (HQCode.hValidSpace(vSpace, false) == 0 && HQCode.hValidCode(vCode, false) == 0) {
      HItemDefVersRes vItemDef = fWorkspace.hGetItemDefVersRes(vSpace, vCode, null);
      if (vItemDef == null || vItemDef.fStatus <= 0) {
        if(vResUri != null) // on est resources d'un item inconnu, on affiche un conflit
          return new HFileConflict(vUrl);
        // Sinon c'est demande d'ajout d'un item, qui pourra être créé en trouvant le module createItem
        return new HFileItemUnknown(fWorkspace, vUrl, vSpace, vCode);
      }
      IHItemType vItemType = fWorkspace.hGetItemType(vItemDef.fUriSs);
      // The file view of an existing item comes from the item type's module whose code the service
      // supplies, given the item and any resource path inside it.
      String vCodeModule = ((WServiceViewFiles) fService).hGetCodeModule().hGetValue(this, fService, null);
      IHModuleFiles vMgrFile = (IHModuleFiles) vItemType.hGetModule(vCodeModule);
      return vMgrFile.hCreateFileFromServer(vItemDef, vResUri);
    }
    return new HFileConflict(vUrl);
  }

  /**
   * New only resolves the target and switches to the creation page. NewExec reads the item type
   * from the param split at the first '/', so a.b/note gives space a.b and code note; a param with
   * no '/' makes substring throw, which the catch reports as 500 like any other failure.
   */
  protected IHDialog xExecute() throws Exception {

    if(CDACTION_NEW.equals(hGetCdAction())) {
      fPageResultatNonDav = sPageNonDav_New;
      fSource = xFindFile(fParamEntree.fPathRessource);
    } else if(CDACTION_NEW_EXEC.equals(hGetCdAction())){
      try {
        fSource = xFindFile(fParamEntree.fPathRessource);
        String vParam = hGetParam();
        int vOffs = vParam.indexOf('/');
        IHItemType vItemType = fWorkspace.hGetItemType(vParam.substring(0,vOffs), vParam.substring(vOffs+1));
        IHModuleCreate vModule = vItemType.hGetModuleCreate();
        // Creation is only attempted where the path names an unknown item; any other target
        // answers 409. A create result of -2 maps to 403, -1 to 409 and anything else to 201.
        if(fSource instanceof HFileItemUnknown) {
          HFileItemUnknown vItem = (HFileItemUnknown)fSource; 
          int vRes = vModule.hCreateItem(vItem.fSpace, vItem.fCode, hGetUser().getAccount(), ((IContextBdp) hGetContext()).getClientId(), this);
          if(vRes == -2)
            fPageResultatDav = new WResultatError(HttpServletResponse.SC_FORBIDDEN);
          else if(vRes == -1)
            fPageResultatDav = new WResultatError(HttpServletResponse.SC_CONFLICT);
          else
            fPageResultatDav = new WResultatSimpleStatus(HttpServletResponse.SC_CREATED);
          
        } else {
          fPageResultatDav = new WResultatError(HttpServletResponse.SC_CONFLICT);
        }
      } catch (Exception e) {
        HLogMgr.hAddMessage(e, "Echec à la création de '" + fParamEntree.fPathRessource + "'.");
        fPageResultatDav = new WResultatError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, HLogMgr.hGetMessage(e));
      }
    } else
      return super.xExecute();
    return this;
  }

}
