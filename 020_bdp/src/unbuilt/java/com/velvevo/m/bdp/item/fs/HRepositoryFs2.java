/*
 * Keeps a file-system repository of workspaces. A list is stored as XML under the internal data
 * root and parsed into one WspHandler per workspace, and each handler loads its HWorkspaceFs only
 * when getWsp is first called. Loading reads the workspace type from the .wspmeta file in the
 * content folder and may swap in a newer locally installed type. It then resolves every system
 * space resource through an update manager, and either initialises the workspace or starts
 * downloads that getStatus polls until they finish. wInit must run first. Creating or removing a
 * workspace, or changing its users, rewrites the whole list file; WspUpdater looks for newer
 * versions and switchNewWsp applies them.
 */
package com.velvevo.m.bdp.item.fs;

import com.bluecast.xml.Piccolo;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.user.HActorMgrInMem;
import com.velvevo.m.co.user.IHActorMgr;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.externes.HSourceOneShot;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.log.HLogMessage;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.updt.IUpdtContentHanlder;
import com.velvevo.s.updt.IUpdtMgr;
import com.velvevo.s.updt.IUpdtProvider;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.s.updt.UpdtVersion;
import com.velvevo.s.updt.impl.UpdtMgrNoVersions;
import com.velvevo.s.updt.impl.UpdtMgrStatic;
import com.velvevo.s.updt.impl.UpdtRes;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds one WspHandler per workspace code in fListWsp, in file order. Handlers come from the list
 * parser or from hCreateWsp and start in STATUS_NOTINIT, so nothing heavy is loaded until a
 * workspace is asked for.
 */
public class HRepositoryFs2 extends HRepositoryFsBase implements IHRepository{

  /**
   * Name of the workspace type file inside each content root: xInitWspHandler looks it up and
   * xSaveWspType overwrites it.
   */
  public static String sNameFileWspMeta  = ".wspmeta";
  /**
   * Subfolder for content, used by hCreateWsp when no content URL is given or when content and
   * generations would share one folder.
   */
  public static String sNameFolderContent = "sources";
  /**
   * Subfolder for generations, used the same way as the content subfolder when no generation URL
   * is given or when both locations coincide.
   */
  public static String sNameFolderGen = "generations";
  
  /**
   * Path of the workspace list relative to the internal data root, read by xLoadWspList and
   * rewritten in full by xSaveWspList.
   */
  public static String sWspListPath     = "wsplist.xml";
  /**
   * Transform cache folder under the internal data root, used when wInit gets no explicit path;
   * each workspace then uses a subfolder named by its code.
   */
  public static String sTransformCachePath = "transformCache";

  /**
   * Source for the internal data root; the workspace list file is resolved against it.
   */
  protected IHSource fRootInternData = null;
  protected IHSource fDefaultFolderWsp = null;
  /**
   * When true, each workspace is switched to load-all-items mode right after its system spaces are
   * resolved.
   */
  protected boolean fModeAllItemsLoaded = false;
  /**
   * Copied into each HWorkspaceFs by xCreateWsp, so only workspace objects created later pick up a
   * new value.
   */
  protected boolean fCheckUpdateItems = true;
  /**
   * Holds WspHandler entries and is also the lock for create, remove and user-list saves; xKill
   * sets it to null and xReload replaces it with a new list.
   */
  protected List fListWsp = new ArrayList();
  /**
   * Folder built from aPathSsOfSs and passed unchanged to every HWorkspaceFs.wInit.
   */
  protected IHSource fFolderSsOfSs = null;
  
  /**
   * Repository-wide update manager; each handler uses it unless its list entry gives an update
   * manager path or a key-to-file map.
   */
  protected IUpdtMgr fUpdtMgr = null;
  protected File fUpdtMgrFolder = null;

  /**
   * Scans the handlers in order for an exact code match. getWsp may load or wait for the
   * workspace, and it returns null when loading failed or resources are still downloading. An
   * unknown code also gives null, and aFlags is not read.
   */
  @Override
  public IHWorkspace hGetWorkspace(String aWorkspaceCode, String aFlags) throws Exception {
    WspHandler wspHandler;
    for (int i=0, l=fListWsp.size();i<l;i++){
      wspHandler = (WspHandler)fListWsp.get(i);
      if (wspHandler.fCode.equals(aWorkspaceCode)){
        return wspHandler.getWsp();
      }
    }
    return null;
  }

  /**
   * Appends codes in list order without clearing the caller's list and returns how many were
   * appended; for example, a list already holding 2 codes and 3 workspaces gives 3, and the list
   * then holds 5.
   */
  @Override
  public int hListWorkspaces(List aList) throws Exception {
    int na = fListWsp.size();
    for (int i=0;i<na;i++){
      aList.add(((WspHandler)fListWsp.get(i)).fCode);
    }
    return na;
  }

  /**
   * Sets the flags, then the update manager, then the item cache with sNbItemsInCache slots and
   * the three folder sources; then it picks and creates the transform cache folder and parses the
   * workspace list. The update manager must be assigned before the parse because every WspHandler
   * constructor copies fUpdtMgr.
   */
  public final void wInit(String aPathRootInternData, IUpdtMgr aUpdtMgr, String aPathSsOfSs
      , String aPathDefaultFolderWsp, String aPathTransfWsp, boolean aModeAllItemsLoaded, boolean aCheckUpdateItems) throws Exception {
    fModeAllItemsLoaded = aModeAllItemsLoaded;
    fCheckUpdateItems = aCheckUpdateItems;
    fUpdtMgr = aUpdtMgr;
    fItems = new XItemCache[sNbItemsInCache];
    fRootInternData = new HSourceFs(null, aPathRootInternData);
    fFolderSsOfSs = new HSourceFs(null, aPathSsOfSs);
    fDefaultFolderWsp = new HSourceFs(null, aPathDefaultFolderWsp);

    // A null or empty aPathTransfWsp falls back to transformCache under the internal data root;
    // mkdirs also creates missing parents.
    if(aPathTransfWsp != null && aPathTransfWsp.length() > 0){
      fTransfCache = new File(aPathTransfWsp);
    } else {
      fTransfCache = new File(aPathRootInternData, sTransformCachePath);
    }
    fTransfCache.mkdirs();
    // Builds the handlers only; no workspace is loaded until getWsp is called on its handler.
    xLoadWspList();
  }
  
  /**
   * Same lookup as hGetWorkspace, but it returns the handler without loading anything; it returns
   * null when the list is null or no code matches.
   */
  public WspHandler wGetWspHandler(String aWspCode){
    if (fListWsp == null) return null;
    int nbWsp = fListWsp.size();
    for(int i=0; i<nbWsp; i++){
      WspHandler workspace = (WspHandler)fListWsp.get(i);
      if (workspace.fCode.equals(aWspCode)) return (WspHandler)fListWsp.get(i);
    }
    return null;
  }

  public IUpdtMgr wGetUpdtMgr(){
    return fUpdtMgr;
  }
  
  /**
   * The "invite" account is granted by the first test; any other user needs a non-zero system
   * admin right. An exception from the right check is logged and the method returns false.
   */
  public boolean hCheckRightAdminListWsp(IWUser aUser){
    if(aUser.hGetAccount() == "invite") return true;
    try{
      return aUser.hHasRight(HRepositoryFs2.sRightAdminSystem) != 0;
    } catch (Exception e){
      HLogMgr.hPublishException(e);
      return false;
    }
  }
  
  /**
   * Registers and persists a new workspace and returns its handler. It throws on a null or empty
   * code and returns null when the code already exists. The duplicate check, the path resolution
   * and the add all run under the list lock, so two threads cannot both add the same code.
   */
  public WspHandler hCreateWsp(String aWspCode, String aUrlContent, String aUrlGeneration, InputStream aWspTypeDef, Map aUpdtMgrMapRespath) throws Exception{
    if (aWspCode == null || aWspCode.length() == 0){
      throw HLogMgr.hNewException("Code non autorisé : '"+aWspCode+"'");
    }

    WspHandler newWspHandler = null;
    synchronized (fListWsp) {
      int nbWsp = fListWsp.size();
      for(int i=0; i<nbWsp; i++){
        WspHandler workspace = (WspHandler)fListWsp.get(i);
        if (workspace.fCode.equals(aWspCode)) return null;
      }

      String path;
      String pathGener;
      
      // Folder named by the code inside the default workspace folder; it is used only when a
      // content or generation URL is missing.
      IHSource newWspRoot = fDefaultFolderWsp.hFindSource(aWspCode);
      // If only content is given, generations go to defaultFolder/code/generations; if only
      // generation is given, content becomes defaultFolder/code itself; if neither is given, they
      // go to defaultFolder/code/sources and defaultFolder/code/generations. When both are given
      // they are kept as they are.
      if (aUrlContent != null && aUrlContent.length() != 0){
        if (aUrlGeneration == null || aUrlGeneration.length() == 0){
          aUrlGeneration = newWspRoot.hFindSource(sNameFolderGen).hGetUrlFileFormat();
        }
      } else if (aUrlGeneration != null && aUrlGeneration.length() != 0){
        aUrlContent = newWspRoot.hGetUrlFileFormat();
      } else {
        aUrlContent = newWspRoot.hFindSource(sNameFolderContent).hGetUrlFileFormat();
        aUrlGeneration = newWspRoot.hFindSource(sNameFolderGen).hGetUrlFileFormat();
      }
      File content = new File(aUrlContent);
      File gener = new File(aUrlGeneration);
      // When both URLs name the same folder, content and generations are split into two child
      // folders, so /data/w1 for both becomes /data/w1/sources and /data/w1/generations (canonical
      // form).
      if (content.equals(gener)){
        path = new File(content, sNameFolderContent).getCanonicalPath();
        pathGener = new File(gener, sNameFolderGen).getCanonicalPath();
      } else {
        path = content.getCanonicalPath();
        pathGener = gener.getCanonicalPath();
        // Rejected only when one path is a prefix of the other and their last separators sit at
        // different positions. For example, /a/w and /a/w/gen (positions 2 and 4) throw, while
        // /a/w and /a/wgen (both 2) are accepted as siblings.
        if(path.startsWith(pathGener) || pathGener.startsWith(path)){
          if(path.lastIndexOf(File.separator) != pathGener.lastIndexOf(File.separator)){
            throw HLogMgr.hNewException("Impossible de créer un atelier dont les générations et les contenus sont stockés dans des répertoires imbriqués : '" + path + "' et '" + pathGener + "'.");
          } 
        }
      }

      // The constructor builds an empty HWorkspaceFs and copies the repository update manager; the
      // content type written here is always "fs".
      newWspHandler = new WspHandler(aWspCode);
      newWspHandler.fTypeContent = "fs";
      newWspHandler.fPathContent = path;
      newWspHandler. fPathGeneration = pathGener;
      newWspHandler.fUpdtMgrMapRes = aUpdtMgrMapRespath;
      
      // The supplied definition is parsed with the repository update manager, because
      // aUpdtMgrMapRespath only takes effect when the workspace loads. xInitWspHandler must come
      // before xSaveWspType, which writes the type as .wspmeta into the content root it sets up.
      WspType wspType = newWspHandler.xLoadWspType(new HSourceOneShot(aWspTypeDef));
      // Also creates the generation folder if it does not exist.
      newWspHandler.xInitWspHandler();
      newWspHandler.xSaveWspType(wspType);
      fListWsp.add(newWspHandler);
      // Rewrites the whole list including the new entry; the handler stays in STATUS_NOTINIT, so
      // the workspace loads on its first getWsp.
      xSaveWspList();
    }
    return newWspHandler;
  }
  
  /**
   * Replaces one workspace's access rules from an XML stream holding access and user elements. The
   * parse runs under the handler's own lock; only the list rewrite holds the list lock.
   */
  public void hSaveListUsersWsp(String aWspCode, InputStream aListUsers) throws Exception{
    wGetWspHandler(aWspCode).xUpdateListUsers(aListUsers);
    synchronized (fListWsp) {
      xSaveWspList();
    }
  }

  /**
   * Returns false for an unknown code. A handler that was never loaded is only initialised to get
   * its folder sources; a loaded one first has its workspace passed to xRemoveWsp. The flags then
   * choose which folders are deleted, and when both go, the content root's parent is deleted too
   * if nothing is left in it.
   */
  public boolean hRemoveWsp(String aWspCode, boolean aRemoveContent, boolean aRemoveGeneration) throws Exception{
    synchronized (fListWsp) {
      int nbWsp = fListWsp.size();
      for (int i = 0; i < nbWsp; i++) {
        WspHandler workspace = (WspHandler) fListWsp.get(i);
        if (workspace.fCode.equals(aWspCode)) {
          if (workspace.fStatusWsp == WspHandler.STATUS_NOTINIT) {
            workspace.xInitWspHandler();
          } else {
            xRemoveWsp(workspace.fWsp);
          }
          if (aRemoveContent) workspace.fRootWsp.hRemove();
          if (aRemoveGeneration) workspace.fFolderGeneration.hRemove();
          if (aRemoveContent && aRemoveGeneration) {
            IHSource parent = workspace.fRootWsp.hFindSource("..");
            List lstSons = new ArrayList();
            parent.hListSourceChilds(lstSons);
            if (lstSons.size() == 0) {
              parent.hRemove();
            }
          }
          // The loop returns right after this removal, so the shifted indexes are never used.
          fListWsp.remove(i);
          xSaveWspList();
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Returns the live list field, not a copy, so callers see later additions and removals.
   */
  public List wListWsp() {
    return fListWsp;
  }
  
  /**
   * When the list file yields no stream, for example before any workspace exists, the list is left
   * as it is. Namespace processing is off, so the handlers match qualified names, and external
   * entities and DTD URI resolution are disabled. Each wsp element appends a handler to fListWsp,
   * and the stream is closed even when parsing throws.
   */
  protected final void xLoadWspList() throws Exception {
    InputStream wspListDef = fRootInternData.hFindElemByPath(sWspListPath).hGetInputStream();
    if (wspListDef != null) {
      try {
        XMLReader xmlReader = new Piccolo();
        xmlReader.setFeature("http://xml.org/sax/features/namespaces"                      , false);
        xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes"              , true );
        xmlReader.setFeature("http://xml.org/sax/features/resolve-dtd-uris"                , false);
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities"       , false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities"     , false);
        xmlReader.setContentHandler(new WspListDefContentHandler(this));

        xmlReader.parse(new InputSource(wspListDef));
      } finally {
        wspListDef.close();
      }
    }
  }
  
  /**
   * Unloads each handler's workspace object; the handlers stay in the list and their status is not
   * changed.
   */
  public synchronized void wUnload() throws Exception {
    for (int i=0;i<fListWsp.size();i++) {
      HWorkspaceFs workspace = ((WspHandler)fListWsp.get(i)).fWsp;
      if (workspace != null) {
        workspace.wUnload();
      }
    }
  }
  
  /**
   * Rewrites the whole file from fListWsp in order; callers in this class call it while holding
   * the list lock. Each wsp entry gets content, then generations, then an updatemanager (a path
   * attribute if set, otherwise one keyRes child per map entry), then access.
   */
  protected final void xSaveWspList()  throws Exception {
    OutputStream out = fRootInternData.hFindElemByPath(sWspListPath).hGetOutputStream();
    OutputStreamWriter xml = new OutputStreamWriter(out, "UTF-8");
    IHXmlWriter xmlWriter = new HXmlWriterIO(xml);

    try{
      xmlWriter.hWriteHeaderXml("UTF-8");
      xmlWriter.hWriteOpenTag("wspList");
      for(int i=0; i<fListWsp.size(); i++){
        final WspHandler wspHandler = (WspHandler)fListWsp.get(i);

        xmlWriter.hWriteStartTag("wsp");
        xmlWriter.hWriteAttribut("code", wspHandler.fCode);
        xmlWriter.hWriteEndOpenTag();

        xmlWriter.hWriteStartTag("content");
        xmlWriter.hWriteAttribut("type", wspHandler.fTypeContent);
        xmlWriter.hWriteAttribut("path", wspHandler.fPathContent);
        xmlWriter.hWriteEndEmptyTag();

        xmlWriter.hWriteStartTag("generations");
        xmlWriter.hWriteAttribut("path", wspHandler.fPathGeneration);
        xmlWriter.hWriteEndEmptyTag();

        if (wspHandler.fUpdtMgrPath != null) {
          xmlWriter.hWriteStartTag("updatemanager");
          xmlWriter.hWriteAttribut("path", wspHandler.fUpdtMgrPath);
          xmlWriter.hWriteEndEmptyTag();
        } else if (wspHandler.fUpdtMgrMapRes != null) {
          xmlWriter.hWriteOpenTag("updatemanager");
          Map.Entry e;
          for (Iterator itchildren = wspHandler.fUpdtMgrMapRes.entrySet().iterator(); itchildren.hasNext();) {
            e = (Map.Entry) itchildren.next();
            xmlWriter.hWriteStartTag("keyRes");
            xmlWriter.hWriteAttribut("key", (String)e.getKey());
            // Map values are cast to File and keys to String; the list parser and the map given to
            // hCreateWsp are where these entries come from.
            xmlWriter.hWriteAttribut("path", ((File)e.getValue()).getAbsolutePath());
            xmlWriter.hWriteEndEmptyTag();
          }
          xmlWriter.hWriteCloseTag("updatemanager");
        }

        // A null actor manager writes no access element, so after a reload the workspace has no
        // access control and checkRight grants every right.
        wWriteWspListAccess(xmlWriter, wspHandler.fActorMgr);
        xmlWriter.hWriteCloseTag("wsp");
      }
      xmlWriter.hWriteCloseTag("wspList");
    } finally {
      xmlWriter.hClose();
    }
  }

  /**
   * Writes one user element for each user holding at least one role. The rights attribute is
   * omitted when a user holds as many roles as the manager defines, and the parser reads that as
   * all five rights. For example, Read and Write give rights="Read Write", while all five roles
   * give no attribute.
   */
  public void wWriteWspListAccess(IHXmlWriter aXmlWriter, IHActorMgr aActorMgr) throws Exception {
    if (aActorMgr != null) {
      aXmlWriter.hWriteOpenTag("access");
      List allRoles;
      List roles;
      int nbRoles;
      allRoles = aActorMgr.hGetRoles();
      nbRoles = allRoles.size();
      String user;
      for (Iterator itchildren = aActorMgr.hGetUsers(); itchildren.hasNext();) {
        user = (String) itchildren.next();
        roles = aActorMgr.hGetRolesByUser(user);
        if (roles.size() > 0) {
          aXmlWriter.hWriteStartTag("user");
          aXmlWriter.hWriteAttribut("account", user);
          if (roles.size() != nbRoles) {
            // The 12 characters per role only sizes the buffer; roles are joined with single
            // spaces to match the StringTokenizer split used when the list is read.
            StringBuffer sb = new StringBuffer(roles.size()*12);
            sb.append((String) roles.get(0));
            for (int i=1;i<roles.size();i++) {
              sb.append(' ').append((String) roles.get(i));
            }
            aXmlWriter.hWriteAttribut("rights", sb.toString());
          }
          aXmlWriter.hWriteEndEmptyTag();
        }
      }
      aXmlWriter.hWriteCloseTag("access");
    }
  }
  public IHSource wGetDefaultFolderWsp() {
    return fDefaultFolderWsp;
  }
  /**
   * Synchronized on the repository. It clears the item cache and the workspace list, installs the
   * jar through the repository update manager, and in finally rebuilds both from the list file, so
   * a failed install still reloads. The manager is captured before xKill.
   */
  public synchronized void hInstallResFromJar(InputStream aJarFileStream, int aModeInstall, boolean aAccept14, boolean aSilence, boolean aLock) throws Exception {
    IUpdtMgr manager = fUpdtMgr;
    xKill();
    try{
      manager.installResFromJar(aJarFileStream, aModeInstall, aAccept14 , aSilence, aLock);
    } finally {
      xReload();
    }
  }
  
  /**
   * Same clear, install and reload sequence as the stream variant, for a jar given as a File.
   */
  public synchronized void hInstallResFromJar(File aJarFile, boolean aAccept14, boolean aSilence, boolean aLock) throws Exception {
    IUpdtMgr manager = fUpdtMgr;
    xKill();
    try{
      manager.installResFromJar(aJarFile, aAccept14 , aSilence, aLock);
    } finally {
      xReload();
    }
  }
  
  /**
   * Between this call and xReload, fListWsp is null, so wGetWspHandler returns null; xReload is
   * expected to follow.
   */
  public final void xKill() throws Exception{
    fItems = null;
    fListWsp = null;
  }
  /**
   * Allocates a fresh cache and an empty list, then re-parses the list file; every workspace gets
   * a new handler in STATUS_NOTINIT.
   */
  public final void xReload() throws Exception{
    fItems = new XItemCache[sNbItemsInCache];
    fListWsp = new ArrayList();
    xLoadWspList();
  }

  /**
   * Holds one workspace's stored settings, its HWorkspaceFs and a status: NOTINIT to LOADING, then
   * OK, or DOWNLOADING_RES until getStatus sees every install done, or FAILED on error. Threads
   * waiting in getWsp block on this handler's monitor and are woken by notifyAll on reaching OK,
   * FAILED or DOWNLOADING_RES.
   */
  public class WspHandler {

    public static final int STATUS_NOTINIT = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_DOWNLOADING_RES = 2;
    public static final int STATUS_OK = 3;
    public static final int STATUS_FAILED = -1;

    /**
     * The three right names below, plus Read and Write, are the roles the list parser puts into
     * every actor manager it builds.
     */
    public static final String RIGHT_UPDATE_WSP_TYPE = "UpdateWspType";
    public static final String RIGHT_ADMIN_USERS= "AdminUsers";
    public static final String RIGHT_ADMIN_WSP= "AdminWsp";
    public String fCode = null;
    public String fTypeContent = null;
    public String fPathContent = null;
    public String fPathGeneration = null;
    /**
     * Folder for a per-workspace UpdtMgrNoVersions; when set, it wins over fUpdtMgrMapRes both at
     * load and when the list is saved.
     */
    public String fUpdtMgrPath = null;
    /**
     * Key-to-file map for a per-workspace UpdtMgrStatic, used only when fUpdtMgrPath is null.
     */
    public Map fUpdtMgrMapRes = null;
    protected IUpdtMgr fUpdtMgrWsp = null;
    /**
     * Null means no restriction: checkRight then returns true for every right.
     */
    public HActorMgrInMem fActorMgr = null;

    protected HWorkspaceFs fWsp;
    /**
     * volatile so that getStatus and getWsp, which read it outside any lock, see the latest value.
     */
    protected volatile int fStatusWsp = WspHandler.STATUS_NOTINIT;
    /**
     * Throwable from the last move to STATUS_FAILED.
     */
    public Throwable fExceptionOnLoad = null;
    protected IHSource fRootWsp = null;
    protected IHSource fFolderGeneration = null;
    /**
     * .wspmeta source in the content root, set by xInitWspHandler and read by xLoadWsp.
     */
    public IHSource fPathWspType = null;
    protected WspUpdater fUpdater = null;
    /**
     * Installers of remote resources still being installed; getStatus polls them.
     */
    public List fListDownloads = null;
    public WspType fWspType = null;
    /**
     * Set when resolution settles on a different version than the type records, so the type file
     * is rewritten after the workspace initialises.
     */
    protected boolean fNeedSaveWspType = false;

    /**
     * The repository update manager copied here is the default until xLoadWsp picks a
     * per-workspace one.
     */
    public WspHandler(String aCode) {
      fCode = aCode;
      fUpdtMgrWsp = fUpdtMgr;
      xCreateWsp();
    }
    
    /**
     * Grants when there is no actor manager or when the user has the system admin right. Otherwise
     * the account must hold the role named aRight in this workspace. Exceptions are logged and
     * give false.
     */
    public boolean checkRight(IWUser aUser, String aRight){
      if (fActorMgr == null){
        return true;
      }
      try {
        if (aUser.hHasRight(HRepositoryFsBase.sRightAdminSystem) != 0){
          return true;
        }
        return fActorMgr.hIsUserRole(aUser.hGetAccount(), aRight);
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
        return false;
      }
    }

    /**
     * Besides reporting the status, this moves DOWNLOADING_RES forward. Any installer in phase 4
     * sets FAILED. If any is not yet in phase 3 the status stays as it is; if all are done, system
     * spaces are resolved again, which can end in OK or start another round of downloads.
     */
    public int getStatus(){
      if(fStatusWsp == STATUS_DOWNLOADING_RES){
        boolean allInstalled = true;
        IUpdtResInstaller resInstaller;
          // An empty download list counts as fully installed.
          for(int i=0; i<fListDownloads.size(); i++){
            resInstaller = (IUpdtResInstaller)fListDownloads.get(i);
            short step = resInstaller.getCurrentPhase();
            // phase 4: installation failed, phase 3: installation finished
            if(step == 4){
              synchronized (this) {
                HLogMgr.hPublishException("Echec à l'installation de la ressource "+resInstaller.getRes());
                fStatusWsp = STATUS_FAILED;
                notifyAll();
                return fStatusWsp;
              }
            } else if(step != 3){
              allInstalled = false;
            }
          }
          if(allInstalled == true){
            synchronized (this) {
              try{
                // Checked again under the lock because another thread polling at the same time may
                // already have resolved the spaces and changed the status.
                if(fStatusWsp == STATUS_DOWNLOADING_RES) xLoadSystemSpaces();
              }catch (Throwable e){
                fExceptionOnLoad = e;
                fStatusWsp = STATUS_FAILED;
                notifyAll();
                // On failure the workspace object is removed from the repository and waiters are
                // woken with STATUS_FAILED.
                xRemoveWsp(fWsp);
                HLogMgr.hPublishException(e, "Echec au chargement de l'atelier '"+fCode+"' (après tentative de téléchargement de ressources distantes).");
              }
            }
          }
      }
      return fStatusWsp;
    }

    /**
     * Loops on the status. NOTINIT loads in the calling thread; LOADING waits on the monitor until
     * the status changes, ignoring interrupts; OK returns the workspace. FAILED and a
     * still-running download return null at once, so callers must retry later.
     */
    public HWorkspaceFs getWsp() {
      for(;;){
        switch(getStatus()){
        case WspHandler.STATUS_NOTINIT : xLoadWsp();break;
        case WspHandler.STATUS_LOADING : synchronized (WspHandler.this) {while(fStatusWsp == WspHandler.STATUS_LOADING) {try {WspHandler.this.wait();} catch (Exception e) { }}} break;
        case WspHandler.STATUS_OK : return fWsp;
        default : return null;
        }
      }
    }
    
    /**
     * Creates one updater per handler on demand; switchNewWsp sets it back to null so the next
     * call starts a fresh scan.
     */
    public synchronized WspUpdater getUpdater() {
      if (fUpdater == null) fUpdater = new WspUpdater();
      return fUpdater;
    }
    
    /**
     * Builds a fresh workspace object and copies the current update-check flag and actor manager
     * reference into it; the constructor and xSaveAndReloadWsp call it.
     */
    protected void xCreateWsp() {
      fWsp = new HWorkspaceFs(HRepositoryFs2.this, fCode);
      fWsp.fCheckUpdateItems = fCheckUpdateItems;
      fWsp.fActorMgr = fActorMgr;
    }
    
    /**
     * Synchronized, and it returns unless the status is NOTINIT, so only the first caller loads.
     * It sets up the sources, then chooses the update manager (path gives UpdtMgrNoVersions, map
     * gives UpdtMgrStatic, otherwise the repository one), reads .wspmeta, applies the type's own
     * local auto-update and resolves system spaces. Any Throwable sets FAILED, wakes waiters and
     * removes the workspace.
     */
    protected synchronized void xLoadWsp(){
      if (fStatusWsp != WspHandler.STATUS_NOTINIT) return;
      fStatusWsp = STATUS_LOADING;
      try{
        xInitWspHandler();
        
        fUpdtMgrWsp = fUpdtMgr;
        if (fUpdtMgrPath != null) {
          fUpdtMgrWsp = new UpdtMgrNoVersions();
          ((UpdtMgrNoVersions)fUpdtMgrWsp).initMgr(new File(fUpdtMgrPath));
        }else if (fUpdtMgrMapRes != null) {
          fUpdtMgrWsp = new UpdtMgrStatic();
          ((UpdtMgrStatic)fUpdtMgrWsp).initMgr(fUpdtMgrMapRes);
        }

        fWspType = xLoadWspType(fPathWspType);
        // minVersion starts equal to the current version. For example, with current 2.3.1, "minor"
        // resets it from parts 2 and 3 and "medium" from part 2. "major" and "always" make it
        // undefined, and "always" also treats the current version as undefined; any other value
        // leaves it unchanged.
        if (fWspType.fLocalAutoUpdate != null) {
          UpdtVersion currentVersion = fWspType.fWspCurrentVersion;
          UpdtVersion minVersion = new UpdtVersion(fWspType.fWspCurrentVersion.toString());
          if (fWspType.fLocalAutoUpdate.equals("minor")) minVersion.setVersion(fWspType.fWspCurrentVersion.getMajorVersion(), fWspType.fWspCurrentVersion.getMediumVersion());
          else if (fWspType.fLocalAutoUpdate.equals("medium")) minVersion.setVersion(fWspType.fWspCurrentVersion.getMajorVersion());
          else if (fWspType.fLocalAutoUpdate.equals("major")) minVersion.setVersionUndefined();
          else if (fWspType.fLocalAutoUpdate.equals("always")) {currentVersion=UpdtVersion.UNDEFINED_VERSION; minVersion.setVersionUndefined();}
          UpdtVersion resVersion = fUpdtMgrWsp.searchLocalVersion(fWspType.fWspUpdateKey, minVersion, fWspType.fWspCurrentVersion);
          // A found version replaces the type only if it is higher than the current one, or, with
          // "always", whenever one is found.
          if (resVersion != null && (currentVersion.equals(UpdtVersion.UNDEFINED_VERSION) || resVersion.compareTo(fWspType.fWspCurrentVersion) > 0)) {
            // The type file of exactly that version is parsed, stamped with that version and saved
            // over .wspmeta, so the next load starts from it.
            IUpdtRes res = fUpdtMgrWsp.searchLocalRes(fWspType.fWspUpdateKey, resVersion, resVersion);
            fWspType = xLoadWspType(new HSourceFs(null, res.getLocalFile().getCanonicalPath()));
            fWspType.fWspCurrentVersion = resVersion;
            xSaveWspType(fWspType);
          }
        }
        
        // Resolved last, because this step either initialises the workspace or starts downloads;
        // load-all-items mode is switched on afterwards.
        xLoadSystemSpaces();
        if(fModeAllItemsLoaded == true) fWsp.hSetModeLoadAllItems(true, false);
      } catch (Throwable t){
        fExceptionOnLoad = t;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        xRemoveWsp(fWsp);
        HLogMgr.hPublishException(t, "Echec au chargement de l'atelier "+fCode);
      }
    }
    
    /**
     * Only sets up the content and generation sources, creates the generation folder when needed
     * and locates .wspmeta; it loads nothing, which is why hCreateWsp and hRemoveWsp call it
     * directly.
     */
    protected void xInitWspHandler() throws Exception {
      fRootWsp = new HSourceFs(null, fPathContent);
      fFolderGeneration = new HSourceFs(null, fPathGeneration, "");
      // status -1: generation folder not found
      if(fFolderGeneration.hGetStatus() == -1){
        fFolderGeneration.hNewFolder();
      }
      fPathWspType = fRootWsp.hFindSource(sNameFileWspMeta);
    }
    
    /**
     * Sets LOADING so getWsp callers wait, then replaces the workspace object and writes the new
     * type to .wspmeta before resolving spaces, so the file is changed even if the reload then
     * fails.
     */
    protected synchronized void xSaveAndReloadWsp(WspType aNewDefWsp) throws Exception{
      fStatusWsp = STATUS_LOADING;
      xRemoveWsp(fWsp);
      xCreateWsp();
      xSaveWspType(aNewDefWsp);
      fWspType = aNewDefWsp;

      try{
        xLoadSystemSpaces();
        
        if(fModeAllItemsLoaded == true) fWsp.hSetModeLoadAllItems(true, false);
      } catch (Throwable t){
        fExceptionOnLoad = t;
        fStatusWsp = STATUS_FAILED;
        notifyAll();
        xRemoveWsp(fWsp);
        HLogMgr.hPublishException(t, "Echec au chargement de l'atelier "+fCode);
      }
    }

    /**
     * The type gets the anonymous provider that this handler's update manager creates for the
     * content folder URL, so resource definitions in the file are read through that provider. The
     * parser settings match those used for the list.
     */
    protected WspType xLoadWspType(IHSourceElem aDocDef) throws Exception{
      WspType wspType = new WspType(fUpdtMgrWsp.createAnonymousProvider(new File(fPathContent).toURL()));
      XMLReader xmlReader = new Piccolo();
      xmlReader.setFeature("http://xml.org/sax/features/namespaces"                      , false);
      xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes"              , true );
      xmlReader.setFeature("http://xml.org/sax/features/resolve-dtd-uris"                , false);
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities"       , false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities"     , false);
      xmlReader.setContentHandler(new WspTypeContentHandler(xmlReader, wspType));
      
      InputStream wspDef = aDocDef.hGetInputStream();
      xmlReader.parse(new InputSource(wspDef));
      return wspType;
    }
    
    /**
     * Works through each declared system space in order, choosing a target version and a local
     * resource. Found resources become space definitions; a space with nothing local ends up
     * queued for download, skipped or failing the whole load. With no downloads the workspace is
     * initialised and set OK; otherwise installs start and the status becomes DOWNLOADING_RES.
     */
    protected void xLoadSystemSpaces() throws Exception{
      List spaceDefs = new ArrayList();
      List systemSpaces = fWspType.fSystemSpaces;
      List downloads = null;
      for(int i=0; i<systemSpaces.size(); i++){
        WspType.SystemSpace systemSpace = (WspType.SystemSpace)systemSpaces.get(i);
        UpdtVersion targetVersion = new UpdtVersion(systemSpace.fCurrentVersion); 
        // Only "minor", "medium" and "major" change the version window here, in the same way as
        // for the workspace type.
        if (systemSpace.fLocalAutoUpdate != null) {
          UpdtVersion minVersion = new UpdtVersion(targetVersion.toString());
          if (systemSpace.fLocalAutoUpdate.equals("minor")) minVersion.setVersion(targetVersion.getMajorVersion(), targetVersion.getMediumVersion());
          if (systemSpace.fLocalAutoUpdate.equals("medium")) minVersion.setVersion(targetVersion.getMajorVersion());
          if (systemSpace.fLocalAutoUpdate.equals("major")) minVersion.setVersionUndefined();
          UpdtVersion resVersion = fUpdtMgrWsp.searchLocalVersion(systemSpace.fUpdateKey, minVersion, targetVersion);
          // Only a strictly higher local version replaces the target; it is written into the space
          // and marks the type for saving.
          if (resVersion != null && resVersion.compareTo(targetVersion) > 0) {
            targetVersion = resVersion;
            systemSpace.fCurrentVersion = targetVersion.toString();
            fNeedSaveWspType = true;
          } 
        }

        // Looks for a local resource of exactly the target version, which is passed as both
        // bounds.
        IUpdtRes itemVersionCache = fUpdtMgrWsp.searchLocalRes(systemSpace.fUpdateKey, targetVersion, targetVersion);
          
        if (itemVersionCache == null) {
          // Strict spaces accept only the exact target version, either local or fetched from the
          // provider; otherwise the load throws.
          if (systemSpace.fStrictReload) {
            if (systemSpace.fAutoDownload) {
              IUpdtRes remoteSpaceUpdate = null; 
              try {
                remoteSpaceUpdate = fWspType.fUpdtProvider.lookForUpdates(systemSpace.fUpdateKey, true, true, targetVersion, targetVersion);
              } catch(Exception e){
                HLogMgr.hPublishException(e);
              }
              if(remoteSpaceUpdate != null) {
                if (downloads == null) downloads = new ArrayList();
                downloads.add(remoteSpaceUpdate);
              } else {
                // The space's version is cleared before throwing, so the type object kept in
                // memory no longer records a version for it.
                systemSpace.fCurrentVersion = null;
                throw HLogMgr.hNewException("Echec à la récupération locale et distante de la ressource : '"+systemSpace.fUpdateKey+"' dans la version '"+targetVersion+"'");
              }
            } else {
              systemSpace.fCurrentVersion = null;
              throw HLogMgr.hNewException("Echec à la récupération locale de la ressource : '"+systemSpace.fUpdateKey+"' dans la version '"+targetVersion+"'");
            }
          } else {
            // Non-strict spaces fall back to any local version within the provider's minimum and
            // maximum for the key.
            UpdtVersion maxVersion = fWspType.fUpdtProvider.getMaxVersionForRes(systemSpace.fUpdateKey);
            UpdtVersion minVersion = fWspType.fUpdtProvider.getMinVersionForRes(systemSpace.fUpdateKey);
            itemVersionCache = fUpdtMgrWsp.searchLocalRes(systemSpace.fUpdateKey, maxVersion, minVersion);
            
            if (itemVersionCache == null) {
              if (systemSpace.fAutoDownload) {
                IUpdtRes remoteSpaceUpdate = null; 
                try {
                  remoteSpaceUpdate = fWspType.fUpdtProvider.lookForUpdates(systemSpace.fUpdateKey, true, true, maxVersion, minVersion);
                }  catch(Exception e){
                  HLogMgr.hPublishException(e);
                }
                if(remoteSpaceUpdate != null) {
                  if (downloads == null) downloads = new ArrayList();
                  downloads.add(remoteSpaceUpdate);
                } else {
                  systemSpace.fCurrentVersion = null;
                  // Optional spaces carry on with no version and no definition; required ones
                  // throw.
                  if (systemSpace.fOptional == false) throw HLogMgr.hNewException("Echec à la récupération locale et distante de la ressource : '"+systemSpace.fUpdateKey+"' dans la plage de version spécifiée '"+minVersion+"' et '"+maxVersion+"'");
                }
              } else {
                systemSpace.fCurrentVersion = null;
                if (systemSpace.fOptional == false) throw HLogMgr.hNewException("Echec à la récupération locale de la ressource : '"+systemSpace.fUpdateKey+"' dans la plage de version spécifiée '"+minVersion+"' et '"+maxVersion+"'");
              }
            }
          }
        }
          
        if (itemVersionCache != null){
          // Records drift: if the type says 1.2 but only 1.4 is found locally within the range,
          // the space records 1.4 and the type file is rewritten.
          if (itemVersionCache.getVersion().equals(targetVersion) == false) {
            fNeedSaveWspType = true;
            systemSpace.fCurrentVersion = itemVersionCache.getVersion().toString();
          }

          HSystemSpaceDef spaceDef = new HSystemSpaceDef();
          spaceDef.hSetSpace(systemSpace.fSpace);
          spaceDef.hSetPath(itemVersionCache.getLocalFile().getCanonicalPath());
          // Every non-optional space is marked for preloading.
          spaceDef.setNeedPreload(systemSpace.fOptional == false);
          spaceDefs.add(spaceDef);
        } else {
          systemSpace.fCurrentVersion = null;
        }
      }
      
      if (downloads == null) {
        
        // The workspace gets its transform cache subfolder named by the workspace code.
        fWsp.wInit(fRootWsp, fFolderSsOfSs, fFolderGeneration, spaceDefs, new File(fTransfCache, fCode), fWspType.fOverlaysSs);
        if(fNeedSaveWspType) xSaveWspType(fWspType);
        fStatusWsp = STATUS_OK;
        notifyAll();
      } else {
        // Starts each install. A null installer is removed and the index steps back so the next
        // entry is not skipped: for [a, b] with a giving null, a is removed, i returns to 0 and b
        // is processed.
        for(int i=0; i<downloads.size(); i++) {
          IUpdtResInstaller source = ((IUpdtRes)downloads.get(i)).install(false, false);
          if(source != null) {
            downloads.set(i, source);
          } else {
            downloads.remove(i--);
          }
        }
        // On a later round new installers are appended, so installers from earlier rounds are
        // still polled by getStatus.
        if(fListDownloads == null){
          fListDownloads = downloads;
        } else {
          fListDownloads.addAll(downloads);
        }
        fStatusWsp = STATUS_DOWNLOADING_RES;
        notifyAll();
      }
    }

    /**
     * Overwrites .wspmeta in UTF-8; fRootWsp must already be set by xInitWspHandler. Closing the
     * writer in finally flushes the output.
     */
    protected void xSaveWspType(WspType aWspType) throws Exception {
      OutputStream out = fRootWsp.hFindElemByPath(sNameFileWspMeta).hGetOutputStream();
      Writer xml = new OutputStreamWriter(out, "UTF-8");
      try{
        IHXmlWriter xmlWriter = new HXmlWriterIO(xml);
        xmlWriter.hWriteHeaderXml("UTF-8");
        aWspType.writeXml(xmlWriter);
      } finally {
        xml.close();
      }
    }
    
    /**
     * The list parser gets this handler as its current workspace, so access and user elements
     * apply here. fActorMgr is cleared first, so a stream with no access element leaves no
     * restriction. On success the new manager is copied into the workspace; on failure the old one
     * is restored. The status shows LOADING during the parse and is restored in finally.
     */
    protected synchronized void xUpdateListUsers(InputStream aListUsers) throws Exception {
      int prevStatus = fStatusWsp;
      fStatusWsp = STATUS_LOADING;
      HActorMgrInMem prevActorMgr = fActorMgr;
      try {
        fActorMgr = null;
        WspListDefContentHandler wspListDefContentHandler = new WspListDefContentHandler(HRepositoryFs2.this);
        wspListDefContentHandler.fCurrentWspHandler = this;
        XMLReader xmlReader = new Piccolo();
        xmlReader.setFeature("http://xml.org/sax/features/namespaces"                      , false);
        xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes"              , true );
        xmlReader.setFeature("http://xml.org/sax/features/resolve-dtd-uris"                , false);
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities"       , false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities"     , false);
        xmlReader.setContentHandler(wspListDefContentHandler);
        xmlReader.parse(new InputSource(aListUsers));
        fWsp.fActorMgr = fActorMgr;
      } catch (Exception e) {
        this.fActorMgr = prevActorMgr;
        throw (Exception) HLogMgr.hAddMessage(e, "Echec au parsing de la liste des users de cet atelier.");
      } finally {
        fStatusWsp = prevStatus;
      }
    }
    
    /**
     * Looks up newer versions of the workspace type and its system spaces, keeps the result until
     * the next scan, starts downloads on request and applies the result through switchNewWsp.
     */
    public class WspUpdater {
      protected static final int SCANRESULT_NOT_CALCULATED = 0;
      public static final int SCANRESULT_PROCESSING = 1;
      public static final int SCANRESULT_NO_UPDATES = 2;
      public static final int SCANRESULT_UPDATES_AVAILABLE = 3;
      public static final int SCANRESULT_NO_UPDATES_ACCESS_FAILED = 4;

      /**
       * volatile because the getters read it without taking the lock.
       */
      protected volatile int fScanResult = SCANRESULT_NOT_CALCULATED;
      protected WspType fNewWspType = null;
      protected IUpdtRes fNewWspTypeRes = null;
      protected List fListUpdates = new ArrayList();
      protected List fListNewDownloads = null;
      
      /**
       * Refreshes the providers, then asks for a type version after the current one. A new type is
       * installed and parsed; if it is not local afterwards or cannot be parsed, the scan behaves
       * as if none was found. Without a new type, each current space is checked; with one, each
       * space of the new type is checked against the matching current space.
       */
      public synchronized void scanUpdates() {
        boolean failed = false;
        fScanResult = SCANRESULT_PROCESSING;
        fNewWspType = fWspType;
        fListUpdates.clear();
        fListNewDownloads = null;
        fUpdtMgrWsp.refreshAllProviders();

        try{
          fNewWspTypeRes = fWspType.fUpdtProvider.lookForUpdates(fWspType.fWspUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, fWspType.fWspCurrentVersion.getNextVersion());
        }catch(Exception e) {
          HLogMgr.hPublishException(e);
          failed = true;
        }
        
        if (fNewWspTypeRes != null){
          fNewWspTypeRes.install(true, false);
          if (fNewWspTypeRes.isLocallyAvailable()){
            try {
              fNewWspType = xLoadWspType(new HSourceFs(null, fNewWspTypeRes.getLocalFile().getCanonicalPath()));
            } catch (Exception e) {
              HLogMgr.hPublishException(e, "Echec à la lecture de l'atelier type issu d'une mise à jour : "+fNewWspTypeRes);
              fNewWspTypeRes = null;
            }
          } else {
            fNewWspTypeRes = null;
          }
        }

        if (fNewWspTypeRes == null) {
          List systemSpaces = fWspType.fSystemSpaces;
          WspType.SystemSpace systemSpace;
          IUpdtRes verUpdate;
          UpdtVersion currentVersion;
          for(int i=0; i<systemSpaces.size(); i++){
            systemSpace = (WspType.SystemSpace)systemSpaces.get(i);
            verUpdate = null;
            currentVersion = new UpdtVersion(systemSpace.fCurrentVersion);
            try{
              verUpdate = fWspType.fUpdtProvider.lookForUpdates(systemSpace.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, currentVersion.getNextVersion());
            }catch(Exception e) {
              HLogMgr.hPublishException(e);
              failed = true;
            }
            if(verUpdate != null) fListUpdates.add(new Update(currentVersion, verUpdate, fWspType, systemSpace));
          }
        } else {
          List spacesNewWspType = fNewWspType.fSystemSpaces;
          WspType.SystemSpace systemSpaceNewWspType;
          WspType.SystemSpace systemSpaceCurrentWsp;
          IUpdtRes verUpdate;
          UpdtVersion currentVersion;
          for(int i=0; i<spacesNewWspType.size(); i++){
            systemSpaceNewWspType = (WspType.SystemSpace)spacesNewWspType.get(i);
            systemSpaceCurrentWsp = null;
            for(int k=0; k<fWspType.fSystemSpaces.size(); k++){
              WspType.SystemSpace candidate = (WspType.SystemSpace)fWspType.fSystemSpaces.get(k);
              if (candidate.fSpace.equals(systemSpaceNewWspType.fSpace)) {
                systemSpaceCurrentWsp = candidate;
                break;
              }
            }
            // For example, if the new type declares space X and the current type has X at 1.0, the
            // search starts after 1.0; a space the current type lacks starts after the undefined
            // version.
            currentVersion = (systemSpaceCurrentWsp != null) ? new UpdtVersion(systemSpaceCurrentWsp.fCurrentVersion) : UpdtVersion.UNDEFINED_VERSION; 
            verUpdate = null;
            try{
              verUpdate = fWspType.fUpdtProvider.lookForUpdates(systemSpaceNewWspType.fUpdateKey, true, true, UpdtVersion.UNDEFINED_VERSION, currentVersion.getNextVersion());
            }catch(Exception e) {
              HLogMgr.hPublishException(e);
              failed = true;
            }
            if(verUpdate != null) fListUpdates.add(new Update(currentVersion, verUpdate, fWspType, systemSpaceNewWspType));
          }
        }
        // Lookup failures only change the result when nothing was found, giving
        // NO_UPDATES_ACCESS_FAILED instead of NO_UPDATES; any update found gives
        // UPDATES_AVAILABLE.
        if (fNewWspTypeRes == null && fListUpdates.size() <= 0){
          fScanResult = (failed) ? SCANRESULT_NO_UPDATES_ACCESS_FAILED : SCANRESULT_NO_UPDATES; 
        } else {
          fScanResult = SCANRESULT_UPDATES_AVAILABLE;
        }
      }
      
      /**
       * Like the other getters, it runs the scan on first use.
       */
      public IUpdtRes getNewWspTypeRes() {
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        return fNewWspTypeRes;
      }
      
      public UpdtVersion getWspTypeCurrentVersion() {
        return fWspType.fWspCurrentVersion;
      }
      
      public List listSpaceUpdates() {
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        return fListUpdates;
      }

      public int getResultScan() {
        if (fScanResult == SCANRESULT_NOT_CALCULATED) scanUpdates();
        return fScanResult;
      }
      
      /**
       * Starts installs once per scan, for updates whose resource is an UpdtRes; other resource
       * kinds and null installers are left out. Later calls return the same list until scanUpdates
       * resets it.
       */
      public synchronized List downloadRes() {
        if (fListNewDownloads == null) {
          fListNewDownloads = new ArrayList();
          Update update;
          IUpdtResInstaller downloaded;
          for (int i=0;i<fListUpdates.size();i++) {
            update = (Update)fListUpdates.get(i);
            if(update.fRes instanceof UpdtRes) {
              downloaded = ((UpdtRes)update.fRes).install(false, false);
              if (downloaded != null) fListNewDownloads.add(downloaded);
            }
          }
        }
        return fListNewDownloads;
      }
      
      /**
       * Does nothing if the scan found nothing. It stamps the new type with its resource version
       * and writes each update's version into its SystemSpace. Without a new type, fNewWspType is
       * the current type, so those versions change it in place before it is saved and reloaded.
       */
      public synchronized void switchNewWsp() throws Exception {
        if (fNewWspTypeRes == null && fListUpdates.size() == 0) return;
        if (fNewWspTypeRes != null) fNewWspType.fWspCurrentVersion = fNewWspTypeRes.getVersion();
        Update update;
        for (int i=0;i<fListUpdates.size();i++) {
          update = (Update)fListUpdates.get(i);
          update.fSystemSpace.fCurrentVersion = update.fRes.getVersion().toString();
        }
        xSaveAndReloadWsp(fNewWspType);
        fUpdater = null;
      }
    }
  }
  
  /**
   * Pairs a system space with the resource found by a scan and the version it was compared from;
   * listDescriptionUpdate asks the resource for changes since that version.
   */
  public static class Update { 
    public Update(UpdtVersion aOldVersion, IUpdtRes aRes, WspType aTypeWspType, WspType.SystemSpace aSpaceDef) {
      fOldVersion = aOldVersion;
      fRes = aRes;
      fWspType = aTypeWspType;
      fSystemSpace = aSpaceDef;
    }
    protected UpdtVersion fOldVersion = null;
    protected IUpdtRes fRes = null;
    protected WspType fWspType = null;
    protected WspType.SystemSpace fSystemSpace = null;
    public UpdtVersion getOldVersion(){
      return fOldVersion;
    }
    public IUpdtRes getNewRes(){
      return fRes;
    }
    public WspType.SystemSpace getSystemSpace(){
      return fSystemSpace;
    }
    public List listDescriptionUpdate(){
      return fRes.listDescriptionSince(fOldVersion);
    }
    /**
     * An UpdtRes supplies its own title; any other resource gets its title from the type's
     * provider by key.
     */
    public String getTitleRes() {
      if (fRes instanceof UpdtRes) return ((UpdtRes)fRes).getTitleRes();
      return fWspType.fUpdtProvider.getTitleRes(fRes.getKey());
    }
  }


  /**
   * SAX handler for the workspace list file and for a single workspace's user list. Every element
   * except wsp applies to the latest wsp handler, or to the handler preset by xUpdateListUsers.
   */
  public static class WspListDefContentHandler extends DefaultHandler {
    protected WspHandler fCurrentWspHandler;
    private final HRepositoryFs2 fRepository;

    public WspListDefContentHandler(HRepositoryFs2 aRepo) {
      fRepository = aRepo;
      fCurrentWspHandler = null;
    }


    public void startElement(String aNamespaceURI, String aLocalName, String aQName, Attributes aAtts) throws SAXException {
      if (aQName == "wsp") {
        // Created as an inner instance of the repository, so it copies the repository update
        // manager; it is appended right away, keeping the file order.
        fCurrentWspHandler = fRepository.new WspHandler(aAtts.getValue("code"));
        fRepository.fListWsp.add(fCurrentWspHandler);
      } else if (aQName == "content") {
        fCurrentWspHandler.fTypeContent = aAtts.getValue("type");
        fCurrentWspHandler.fPathContent = aAtts.getValue("path");
      } else if (aQName == "generations") {
        fCurrentWspHandler.fPathGeneration = aAtts.getValue("path");
      } else if (aQName == "updatemanager") {
        // An updatemanager element with no path attribute, as written for the map case, leaves
        // this null so the keyRes map is used.
        fCurrentWspHandler.fUpdtMgrPath = aAtts.getValue("path");
      } else if (aQName == "keyRes") {
        // The map is created on first use; a repeated key keeps the last path.
        if(fCurrentWspHandler.fUpdtMgrMapRes == null) fCurrentWspHandler.fUpdtMgrMapRes = new HashMap();
        fCurrentWspHandler.fUpdtMgrMapRes.put(aAtts.getValue("key"), new File(aAtts.getValue("path")));

      } else if (aQName == "access") {
        // Replaces any earlier manager with one holding the five fixed roles and no users.
        HActorMgrInMem actorMgr = new HActorMgrInMem();
        actorMgr.wAddRole("Read");
        actorMgr.wAddRole("Write");
        actorMgr.wAddRole(WspHandler.RIGHT_UPDATE_WSP_TYPE);
        actorMgr.wAddRole(WspHandler.RIGHT_ADMIN_USERS);
        actorMgr.wAddRole(WspHandler.RIGHT_ADMIN_WSP);
        fCurrentWspHandler.fActorMgr = actorMgr;
      } else if (aQName == "noaccess") {
        fCurrentWspHandler.fActorMgr = null;
      } else if (aQName == "user") {
        // A user element is ignored unless an access element came before it for this workspace.
        if (fCurrentWspHandler.fActorMgr != null) {
          String user = aAtts.getValue("account");
          String rights = aAtts.getValue("rights");
          if (user != null) {
            HActorMgrInMem actorMgr = fCurrentWspHandler.fActorMgr;
            // Missing or empty rights grant all five roles, matching the case where
            // wWriteWspListAccess leaves the attribute out.
            if (rights == null || rights.length() == 0) {
              actorMgr.wAddActor(user, WspHandler.RIGHT_ADMIN_USERS);
              actorMgr.wAddActor(user, WspHandler.RIGHT_ADMIN_WSP);
              actorMgr.wAddActor(user, "Read");
              actorMgr.wAddActor(user, WspHandler.RIGHT_UPDATE_WSP_TYPE);
              actorMgr.wAddActor(user, "Write");
            } else {
              StringTokenizer st =  new StringTokenizer(rights, " ");
              while(st.hasMoreTokens()) {
                String right = st.nextToken();
                // Each known right is granted separately and unknown ones are logged and skipped;
                // for example, rights="Read Bogus" grants Read and logs Bogus.
                if (actorMgr.hGetRoles().contains(right)) {
                  fCurrentWspHandler.fActorMgr.wAddActor(user, right);
                } else {
                  HLogMgr.hPublishException("Le droit '"+right+"' défini pour l'utilisateur '"+user+"' dans l'atelier '"+fCurrentWspHandler.fCode+"' est inconnu."); 
                }
              }
            }
          }
        }

      }
    }
  }
  
  /**
   * Builds a WspType from a type definition. It tracks the current system space so that resource
   * keys go to that space or to the type, and it hands resource definitions to the provider's
   * content handler, created once. It captures ssOverlay content as text through a serializer
   * given the reader and the prefix mappings in scope.
   */
  public static class WspTypeContentHandler extends DefaultHandler {
    protected XMLReader fXmlReader = null;
    protected WspType fWspType = null;
    protected WspType.SystemSpace fCurrentSystemSpace = null;
    protected IUpdtContentHanlder fContentHandler = null;
    protected List fListPrefixesNs = null;
    protected XSsOverlay fSsOverlay = null;
    protected HExtraitSaxHandlerToXml fSerilizerXml = null;
    
    public WspTypeContentHandler(XMLReader aXmlReader, WspType aWspType){
      fXmlReader = aXmlReader;
      fWspType = aWspType;
    }
    
    @Override

    public void endElement(String namespaceURI, String localName, String aQName) throws SAXException {
      // Closing a system space clears it, so later res elements set the type-level update key.
      if (aQName == "systemSpace") {
        fCurrentSystemSpace = null;
      } else {
        if (fSsOverlay != null && aQName == "ssOverlay") {
          // The overlay is kept only when its space, code and captured content are all non-empty;
          // otherwise a warning is logged and it is dropped.
          fSsOverlay.fContentOverlay = fSerilizerXml.hGetStringBuffer().toString();
          if (fSsOverlay.fCodeeSs != null && fSsOverlay.fCodeeSs.length() > 0 && fSsOverlay.fSpaceSs != null && fSsOverlay.fSpaceSs.length() > 0
              && fSsOverlay.fContentOverlay != null && fSsOverlay.fContentOverlay.length() > 0) {
            // Created on first use, so a type without overlays keeps null and writes no ssOverlay
            // elements.
            if (fWspType.fOverlaysSs == null) fWspType.fOverlaysSs = new ArrayList();
            fWspType.fOverlaysSs.add(fSsOverlay);
          } else {
            HLogMgr.hPublishMessage(new HLogMessage("La surcharge dans le wspType de la feuille de stockage "+fSsOverlay.fSpaceSs+"/"+fSsOverlay.fCodeeSs+" est mal définie.", "Warning"));
          }
        }
      }
    }

    public void startElement(String namespaceURI, String localName, String aQName, Attributes aAtts) throws SAXException {
      if (aQName == "wspType"){
        fWspType.fDefaultCode = aAtts.getValue("defaultCode");
        fWspType.fTitle = aAtts.getValue("title");
        fWspType.fDescription = aAtts.getValue("description");
      } else if (aQName == "wspUpdate"){
        String version = aAtts.getValue("currentVersion");
        // A missing or empty version leaves the UNDEFINED_VERSION default in place.
        if(version != null && version.length() > 0){
          fWspType.fWspCurrentVersion = new UpdtVersion(version);
        }
        String stratUpdate = aAtts.getValue("localAutoUpdate");
        if(stratUpdate != null && stratUpdate.length() > 0){
          fWspType.fLocalAutoUpdate = stratUpdate;
        }
      }else if (aQName == "systemSpace"){
        fCurrentSystemSpace = new WspType.SystemSpace();
        fWspType.fSystemSpaces.add(fCurrentSystemSpace);
        fCurrentSystemSpace.fSpace = aAtts.getValue("space");
        fCurrentSystemSpace.fCurrentVersion = aAtts.getValue("currentVersion");
        String strictReload = aAtts.getValue("strictReload");
        // strictReload and optional are true only for "true" in any case, while autoDownload is
        // true unless it is "false"; for example, autoDownload="no" gives true.
        fCurrentSystemSpace.fStrictReload = strictReload != null && strictReload.equalsIgnoreCase("true");  
        String autoDownload = aAtts.getValue("autoDownload");
        fCurrentSystemSpace.fAutoDownload = autoDownload == null || (autoDownload.equalsIgnoreCase("false") == false);  
        String stratUpdate = aAtts.getValue("localAutoUpdate");
        if(stratUpdate != null && stratUpdate.length() > 0){
          fCurrentSystemSpace.fLocalAutoUpdate = stratUpdate;
        }
        String optional = aAtts.getValue("optional");
        fCurrentSystemSpace.fOptional = optional != null && optional.equalsIgnoreCase("true");  
      } else if (aQName == "ssOverlay") {
        fSsOverlay = new XSsOverlay();
        fSsOverlay.fSpaceSs = aAtts.getValue("space");
        fSsOverlay.fCodeeSs = aAtts.getValue("code");
        fSerilizerXml = new HExtraitSaxHandlerToXml();
        fSerilizerXml.hSetStringBuffer(new StringBuffer(256));
        fSerilizerXml.hSetXmlReader(fXmlReader);
        // Replays the prefix mappings recorded by startPrefixMapping into the serializer before it
        // captures the overlay.
        if (fListPrefixesNs != null) {
          for (int i=0;i<fListPrefixesNs.size();i++) {
            String[] ns = (String[]) fListPrefixesNs.get(i);
            fSerilizerXml.startPrefixMapping(ns[0], ns[1]);
          }
        }
      } else if (aQName == "editionSheet"){
        WspType.EditionSheet sheet = new WspType.EditionSheet();
        fWspType.fEditionSheets.add(sheet);
        sheet.fPack = aAtts.getValue("pack");
        sheet.fXpi = aAtts.getValue("xpi");
        sheet.fMinVersion = aAtts.getValue("minVersion");
        sheet.fMaxVersion = aAtts.getValue("maxVersion");
      } else if (aQName == "res"){
        // A res inside a system space sets that space's key; outside one it sets the workspace
        // type's update key.
        if(fCurrentSystemSpace != null){
          fCurrentSystemSpace.fUpdateKey = aAtts.getValue("key");
        } else {
          fWspType.fWspUpdateKey = aAtts.getValue("key");
        }
        if (fContentHandler == null) {
          fContentHandler = fWspType.fUpdtProvider.createContentHandler();
        }
        // The provider's handler gets the reader and this handler so it can parse the resource
        // definition.
        fContentHandler.parseResourceDefinition(fXmlReader, WspTypeContentHandler.this, namespaceURI, localName, aQName, aAtts);
      }
      
    }
    
    /**
     * Drops the recorded entries whose prefix matches the one going out of scope.
     */
    public void endPrefixMapping(String prefix) throws SAXException {
      for (Iterator it = fListPrefixesNs.iterator();it.hasNext();) {
        String[] ns = (String[])it.next();
        if (ns[0] == prefix) {
          it.remove();
        }
      }
    }
    
    /**
     * Keeps one entry per prefix: declaring p to u1 and then p to u2 leaves the single entry [p,
     * u2].
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      if (fListPrefixesNs == null) fListPrefixesNs = new ArrayList();
      boolean found = false;
      for (int i=0;i<fListPrefixesNs.size();i++) {
        String[] ns = (String[]) fListPrefixesNs.get(i);
        if (ns[0] == prefix) {
          ns[1] = uri;
          found = true;
          break;
        }
      }
      if (found == false) {
        fListPrefixesNs.add(new String[]{prefix, uri});
      }
    }
  }
  
  /**
   * In-memory form of a workspace type definition. WspTypeContentHandler fills it and writeXml
   * writes it back with the same elements and attributes.
   */
  public static class WspType {
    public WspType(IUpdtProvider aProvider){
      fUpdtProvider = aProvider;
    }
    public IUpdtProvider fUpdtProvider = null;
    public String fDefaultCode = null;
    public String fTitle = null;
    public String fDescription = null;
    public String fWspUpdateKey = null;
    /**
     * Stays UNDEFINED_VERSION until a wspUpdate element gives a non-empty currentVersion.
     */
    public UpdtVersion fWspCurrentVersion = UpdtVersion.UNDEFINED_VERSION;
    public String fLocalAutoUpdate = null;
    public List fSystemSpaces = new ArrayList();
    public List fEditionSheets = new ArrayList();
    public List fOverlaysSs = null;
    
    /**
     * Writes the wspType attributes, then a wspUpdate only when an update key exists, then system
     * spaces, overlays as raw XML fragments and edition sheets. Each of these elements is read
     * back by WspTypeContentHandler.
     */
    public void writeXml(IHXmlWriter aXmlWriter) throws Exception{
      aXmlWriter.hWriteStartTag("wspType");
      aXmlWriter.hWriteAttribut("defaultCode", fDefaultCode);
      aXmlWriter.hWriteAttribut("title", fTitle);
      aXmlWriter.hWriteAttribut("description", fDescription);
      aXmlWriter.hWriteEndOpenTag();
      
      if(fWspUpdateKey != null) {
        aXmlWriter.hWriteStartTag("wspUpdate");
        if (fWspCurrentVersion != null) {
          aXmlWriter.hWriteAttribut("currentVersion", fWspCurrentVersion.toString());
        }
        if (fLocalAutoUpdate != null) {
          aXmlWriter.hWriteAttribut("localAutoUpdate", fLocalAutoUpdate);
        }
        aXmlWriter.hWriteEndOpenTag();
        // The provider writes the resource definition for the key, which is the res element the
        // parser hands back to the provider's content handler.
        fUpdtProvider.writeXml(fWspUpdateKey, aXmlWriter);
        aXmlWriter.hWriteCloseTag("wspUpdate");
      }
      
      for(int i=0; i<fSystemSpaces.size(); i++){
        ((SystemSpace)fSystemSpaces.get(i)).writeXml(aXmlWriter, fUpdtProvider);
      }
      if (fOverlaysSs != null) {
        for(int i=0; i<fOverlaysSs.size(); i++){
          XSsOverlay overlay = (XSsOverlay)fOverlaysSs.get(i);
          aXmlWriter.hWriteStartTag("ssOverlay");
          aXmlWriter.hWriteAttribut("space", overlay.fSpaceSs);
          aXmlWriter.hWriteAttribut("code", overlay.fCodeeSs);
          aXmlWriter.hWriteEndOpenTag();
          aXmlWriter.hWriteXmlFragment(overlay.fContentOverlay);
          aXmlWriter.hWriteCloseTag("ssOverlay");
        }
      }
      for(int i=0; i<fEditionSheets.size(); i++){
        ((EditionSheet)fEditionSheets.get(i)).writeXml(aXmlWriter);
      }
      aXmlWriter.hWriteCloseTag("wspType");
    }
    
    /**
     * pack and xpi are always written; the version bounds only when set.
     */
    public static class EditionSheet {
      public String fPack = null;
      public String fXpi = null;
      public String fMinVersion = null;
      public String fMaxVersion = null;
      
      protected void writeXml(IHXmlWriter aXmlWriter) throws Exception{
        aXmlWriter.hWriteStartTag("editionSheet");
        aXmlWriter.hWriteAttribut("pack", fPack);
        aXmlWriter.hWriteAttribut("xpi", fXpi);
        if (fMinVersion != null) aXmlWriter.hWriteAttribut("minVersion", fMinVersion);
        if (fMaxVersion != null) aXmlWriter.hWriteAttribut("maxVersion", fMaxVersion);
        aXmlWriter.hWriteEndEmptyTag();
      }
    }
    
    /**
     * The writer leaves out attributes equal to the parser defaults (strictReload false,
     * autoDownload true, optional false), so writing and re-reading keeps the same values.
     */
    public static class SystemSpace {
      public String fSpace = null;
      public String fUpdateKey = null;
      public String fCurrentVersion = null;
      public String fLocalAutoUpdate = null;
      public boolean fStrictReload = false;
      public boolean fAutoDownload = true;
      public boolean fOptional = false;
      
      protected void writeXml(IHXmlWriter aXmlWriter, IUpdtProvider aProvider) throws Exception{
        aXmlWriter.hWriteStartTag("systemSpace");
        aXmlWriter.hWriteAttribut("space", fSpace);
        // A null version, as left by a failed resolution, is not written and reads back as null.
        if (fCurrentVersion != null) {
          aXmlWriter.hWriteAttribut("currentVersion", fCurrentVersion);
        }
        if(fStrictReload == true) {
          aXmlWriter.hWriteAttribut("strictReload", "true");
        }
        if(fAutoDownload == false) {
          aXmlWriter.hWriteAttribut("autoDownload", "false");
        }
        if (fLocalAutoUpdate != null) {
          aXmlWriter.hWriteAttribut("localAutoUpdate", fLocalAutoUpdate);
        }
        if(fOptional == true) {
          aXmlWriter.hWriteAttribut("optional", "true");
        }
        aXmlWriter.hWriteEndOpenTag();
        aProvider.writeXml(fUpdateKey, aXmlWriter);
        aXmlWriter.hWriteCloseTag("systemSpace");
      }
    }
  }

}
