/*
 * Serves items, item types, workspaces and transactions from an Oracle database reached through a
 * named JDBC pool. Lookups by qualified code split it into space and code with HQCode, run SQL on
 * the item table, parse the returned CLOB into an HItem and attach its item type from the
 * fItemTypes cache. Workspaces are opened on demand: hGetWorkspace builds a pool for the workspace
 * user, tests one connection and caches the HWorkspace in fWorkspaces; hDropWorkspace removes it,
 * closes its pool, notifies listeners and then calls the drop procedure. wInit must run before any
 * query, since it resolves fPoolJdbc, and it may start a daemon thread that walks the cached
 * workspaces' item types.
 */
package com.velvevo.m.bdp.item.ora;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItem;
import com.velvevo.m.bdp.item.IHSearchExpLib;
import com.velvevo.m.bdp.item.IHSearchItem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspWatcher;
import com.velvevo.m.bdp.item.base.HItem;
import com.velvevo.m.bdp.item.ora.requests.HReqItNetBase;
import com.velvevo.m.bdp.item.ora.requests.HReqItemBySpace;
import com.velvevo.m.bdp.item.ora.requests.HReqItemInStatus;
import com.velvevo.m.bdp.item.ora.requests.HReqItemOfType;
import com.velvevo.m.bdp.item.ora.requests.HReqItemPointed;
import com.velvevo.m.bdp.item.ora.requests.HReqItemPointer;
import com.velvevo.m.bdp.item.ora.search.HSearchItem;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemtype.HItemType;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.HTransactionJdbc;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.pooljdbc.HPoolConnectionJdbcMgr;
import com.velvevo.s.fw.pooljdbc.HPoolOracleOci;
import com.velvevo.s.fw.pooljdbc.HPoolOracleOciProxy;
import com.velvevo.s.fw.pooljdbc.IHPoolConnectionJdbc;
import com.velvevo.src.ISrcNode;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HRepository extends XItemMgr implements IHRepository{

  /**
   * Accepted values of fMethodConnection; hGetWorkspace compares with equals, and any other value
   * makes it throw.
   */
  public static final String METHOD_CONNECTION_ORACLEOCIPROXY = "OracleOciProwy";
  public static final String METHOD_CONNECTION_ORACLEOCIDIRECT = "OracleOciDirect";

  /**
   * Milliseconds the compiler thread sleeps between passes; when zero or negative at wInit, no
   * thread is started.
   */
  public static int sDelayCheckCompil = 1000;
  
  /**
   * Joined in front of a workspace code to form its database user, so code "demo" gives user
   * "wsp_demo".
   */
  public static String sPrefixWorkspace = "wsp_";

  /**
   * Excluded by hListWorkspaces so that the repository's own row in repos.info is not listed as a
   * workspace.
   */
  public static String sCodeRepository = "repos";

  
  /**
   * Maps workspace code to HWorkspace; hGetWorkspace and hDropWorkspace change it only while
   * holding its lock.
   */
  protected HashMap fWorkspaces = new HashMap();
  protected IHContentAccess fContentAccess = null;
  /**
   * Pool code resolved in wInit, and also given to proxy workspace pools as their codePoolProxy.
   */
  protected String fCodePoolJdbc = "repos";
  /**
   * Used whenever a caller passes a null password, both when opening a workspace pool and when
   * creating a workspace.
   */
  protected String fDefaultWorkspacePassword = "<default-workspace-password>";
  protected String fMethodConnection = METHOD_CONNECTION_ORACLEOCIDIRECT;
  protected com.velvevo.m.bdp.item.ora.HRepository.XCompiler fCompiler = null;
  /**
   * Each new HWorkspace receives the child of this node named after its code, so it must be set
   * before the first workspace load.
   */
  protected ISrcNode fFolderGenerations = null;

  /**
   * A null pVersion selects the newest version of the item.
   */
  public final IHItem hGetItem(String pQCode, String pVersion)
      throws Exception {
    String vCode = HQCode.hGetCodeFromUri(pQCode);
    String vSpace = HQCode.hGetSpaceFromUri(pQCode);
    return xLoadItemByCodeVersion(vSpace, vCode, pVersion);
  }

  public final IHItem hGetItem(String pSpace, String pCode, String pVersion)
      throws Exception {
    return xLoadItemByCodeVersion(pSpace, pCode, pVersion);
  }

  public final IHItem hGetItem(int pId) throws Exception {
    return xLoadItemById(pId, null);
  }

  /**
   * Each list method passes its own mode to the shared loader: 0 here, 1 in hListItemDefs, 2 in
   * hListItemDefVers and 3 in hCountItems, which passes no list.
   */
  public final int hListItems(List pListToAppend, IHReqItem pRequest)
      throws Exception {
    return xLoadItemsByRequest(0, pListToAppend, pRequest, this, null);
  }

  public final int hListItemDefs(List pListToAppend, IHReqItem pRequest)
      throws Exception {
    return xLoadItemsByRequest(1, pListToAppend, pRequest, this, null);
  }

  public final int hListItemDefVers(List pListToAppend, IHReqItem pRequest)
      throws Exception {
    return xLoadItemsByRequest(2, pListToAppend, pRequest,
        this, null);
  }

  /**
   * Versions are appended in the order the database returns them, with no sort; the return value
   * is how many were appended.
   */
  public final int hListVersionsItem(List pListToAppend, String pQCode)
      throws Exception {
    String vCode = HQCode.hGetCodeFromUri(pQCode);
    String vSpace = HQCode.hGetSpaceFromUri(pQCode);
    return xLoadVersionsItem(pListToAppend, vSpace, vCode);
  }

  public final int hListVersionsItem(List pListToAppend, String pSpace,
      String pCode) throws Exception {
    return xLoadVersionsItem(pListToAppend, pSpace, pCode);
  }

  public final int hCountItems(IHReqItem pRequest) throws Exception {
    return xLoadItemsByRequest(3, null, pRequest, this, null);
  }

  public final int hListSpaces(List pListToAppend, String pParentsSpaces)
      throws Exception {
    throw new Exception("hListSpaces() Not implemented");
  }

  /**
   * Each request interface is resolved by name once and kept in a static field; pInterface is
   * compared by identity, so a subinterface or an interface the method does not know gives null.
   */
  public IHReqItem hCreateReqItem(Class pInterface) throws Exception {
    if (pInterface == (reqItemBySpaceClass == null ? (reqItemBySpaceClass = classForName("com.velvevo.m.bdp.item.IHReqItemBySpace")) : reqItemBySpaceClass)) return new HReqItemBySpace();
    else if (pInterface == (reqItemPointedClass == null ? (reqItemPointedClass = classForName("com.velvevo.m.bdp.item.IHReqItemPointed")) : reqItemPointedClass)) return new HReqItemPointed();
    else if (pInterface == (reqItemPointerClass == null ? (reqItemPointerClass = classForName("com.velvevo.m.bdp.item.IHReqItemPointer")) : reqItemPointerClass)) return new HReqItemPointer();
    else if (pInterface == (reqItemOfTypeClass == null ? (reqItemOfTypeClass = classForName("com.velvevo.m.bdp.item.IHReqItemOfType")) : reqItemOfTypeClass)) return new HReqItemOfType();
    else if (pInterface == (reqItemInStatusClass == null ? (reqItemInStatusClass = classForName("com.velvevo.m.bdp.item.IHReqItemInStatus")) : reqItemInStatusClass)) return new HReqItemInStatus();
    else return null;
  }

  public IHReqItNet hCreateReqItemNet(Class pInterface) throws Exception {
    if (pInterface == (reqItNetBaseClass == null ? (reqItNetBaseClass = classForName("com.velvevo.m.bdp.item.IHReqItNetBase")) : reqItNetBaseClass)) return new HReqItNetBase();
    else return null;    
  }

  /**
   * The search is bound to this repository and uses the given expression library.
   */
  public IHSearchItem hCreateSearch(IHSearchExpLib pExpLib) throws Exception {
    HSearchItem vSearch = new HSearchItem(this);
    vSearch.hSetExpLib(pExpLib);
    return vSearch; 
  }

  /**
   * With a version, the cache is tried first; without one, the item is loaded to learn its newest
   * version and the cache is tried with that. On a miss a new HItemType is built from the item and
   * added to fItemTypes. If no item matches, null is returned.
   */
  public final IHItemType hGetItemType(String pQCode, String pVersion)
      throws Exception {
    IHItemType vItemType = null;
    if (pVersion != null) vItemType = xGetItemType(pQCode, pVersion);
    if (vItemType == null) {
      IHItem vItem = hGetItem(pQCode, pVersion);
      if (vItem != null) {
        if (pVersion == null) vItemType = xGetItemType(pQCode, vItem.hGetVersion());
        if (vItemType == null) {
          vItemType = new HItemType(this, vItem);
          fItemTypes.add(vItemType);
        }
      }
    }
    return vItemType;
  }

  /**
   * Same lookup as the qualified-code form, but with space and code already separated.
   */
  public IHItemType hGetItemType(String pSpace, String pCode, String pVersion) throws Exception {
    IHItemType vItemType = null;
    if (pVersion != null) vItemType = xGetItemType(pSpace, pCode, pVersion);
    if (vItemType == null) {
      IHItem vItem = hGetItem(pSpace, pCode, pVersion);
      if (vItem != null) {
        if (pVersion == null) vItemType = xGetItemType(pSpace, pCode, vItem.hGetVersion());
        if (vItemType == null) {
          vItemType = new HItemType(this, vItem);
          fItemTypes.add(vItemType);
        }
      }
    }
    return vItemType;
  }

  /**
   * By id there is no version step: a cache miss loads the item and builds and caches a new
   * HItemType.
   */
  public final IHItemType hGetItemType(int pId) throws Exception {
    IHItemType vItemType = xGetItemType(pId);
    if (vItemType == null) {
      IHItem vItem = hGetItem(pId);
      if (vItem != null) {
        vItemType = new HItemType(this, vItem);
        fItemTypes.add(vItemType);
      }
    }
    return vItemType;
  }

  /**
   * Each transaction holds one pooled connection until it is passed to hTransactionClose.
   */
  public IHTransaction hTransactionOpen() throws Exception {
    return new HTransactionJdbc(fPoolJdbc, fPoolJdbc.hGetConnection());
  }

  /**
   * Closing always rolls back, so work not committed beforehand is discarded; the connection goes
   * back to the transaction's own pool in the finally block, even when the ownership check throws.
   */
  public void hTransactionClose(IHTransaction pTransaction) throws Exception {
    HTransactionJdbc vTr = (HTransactionJdbc) pTransaction;
    try {
      vTr.fConnection.rollback();
      if (vTr.fPool != fPoolJdbc) throw HLogMgr.hNewException("Demande de fermeture d'une transaction qui n'appartient \u00e0 ce repository : "
          + this);
    }
    finally {
      vTr.fPool.hReleaseConnection(vTr.fConnection);
    }
  }

  /**
   * Lookup and creation happen under the map lock, so concurrent callers for one code share one
   * HWorkspace. The password only matters on the first load; later calls return the cached
   * workspace whatever pPassword is.
   */
  public final IHWorkspace hGetWorkspace(String pCode, String pPassword)
      throws Exception {
    HWorkspace vResult = null;
    synchronized (fWorkspaces) {
      vResult = (HWorkspace) fWorkspaces.get(pCode);
      if (vResult == null) {
        IHPoolConnectionJdbc vPool = null;
        // Direct mode requires fPoolJdbc to be an HPoolOracleOci and derives the new pool from it
        // with the workspace user and password.
        if (fMethodConnection.equals(METHOD_CONNECTION_ORACLEOCIDIRECT)) vPool = new HPoolOracleOci((HPoolOracleOci) fPoolJdbc, sPrefixWorkspace.concat(pCode),
            pPassword != null ? pPassword : fDefaultWorkspacePassword);
        else if (fMethodConnection.equals(METHOD_CONNECTION_ORACLEOCIPROXY)) {
          // Proxy mode is configured through properties, naming the repository pool as the proxy.
          vPool = new HPoolOracleOciProxy();
          vPool.wSetProperty("user", sPrefixWorkspace.concat(pCode));
          vPool.wSetProperty("password", pPassword != null ? pPassword : fDefaultWorkspacePassword);
          vPool.wSetProperty("codePoolProxy", fCodePoolJdbc);
        }
        else throw HLogMgr.hNewException("La m\u00e9thode de connection JDBC pour les workspaces '" + fMethodConnection + "' est incoonue.");
        // One connection is taken and released at once to check the credentials; on failure the
        // error is logged, nothing is cached and null is returned, so the next call tries again.
        try {
          Connection vConn = vPool.hGetConnection();
          vPool.hReleaseConnection(vConn);
        }
        catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec \u00e0 l'obtention de la connection pour le workspace '" + pCode + "'.");
          vPool = null;
        }
        if (vPool != null) {
          vResult = new HWorkspace();
          vResult.wInit(pCode, this, vPool, fFolderGenerations.findNodeChild(pCode));
          fWorkspaces.put(pCode, vResult);
        }
      }
    }
    return vResult;
  }
  
  /**
   * Appends workspace codes sorted by code and returns how many were appended.
   */
  public final int hListWorkspaces(List pList) throws Exception {
    int vNb = 0;
    Connection vConn = null;
    PreparedStatement vPrep = null;
    try {
      vConn = fPoolJdbc.hGetConnection();
      vPrep = vConn.prepareStatement("select ri.code cd from repos.info ri where ri.code != ? order by cd");
      vPrep.setString(1, sCodeRepository);
      ResultSet vRes = vPrep.executeQuery();
      String vCd;
      while (vRes.next()) {
        vCd = vRes.getString(1);
        pList.add(vCd);
        ++vNb;
      }
    } catch (Exception e) {
      // The statement is closed both here and in finally; errors from close are swallowed so the
      // original exception is the one rethrown.
      if (vPrep != null) try { vPrep.close(); } catch (Exception ee) {};
      throw (Exception) HLogMgr.hAddMessage(e, "Echec au chargement de la liste des workspaces.");
    } finally {
      if (vPrep != null) try { vPrep.close(); } catch (Exception ee) {};
      fPoolJdbc.hReleaseConnection(vConn);
    }
    return vNb;
  }
  
  /**
   * Creation is delegated to a stored procedure; booleans are sent as 1 or 0 and a null password
   * becomes the default one.
   */
  public void hCreateWorkspace(String pCode, String pPassword, String pTitle, String pDescription, boolean pUseHistory, boolean pRevalidOnSsChange)
      throws Exception {
    Connection vConn = null;
    CallableStatement vCall = null;
    try {
      vConn = fPoolJdbc.hGetConnection();
      vCall = vConn.prepareCall("begin repos.pkg_admin.create_wsp(?, ?, ?, ?,?,?); end;");
      vCall.setString(1, pCode);
      vCall.setString(2, pPassword == null ? fDefaultWorkspacePassword : pPassword);
      vCall.setString(3, pTitle);
      vCall.setString(4, pDescription);
      vCall.setInt(5, pUseHistory?1:0);
      vCall.setInt(6, pRevalidOnSsChange?1:0);
      vCall.execute();
    } catch (Exception e) {
      if (vCall != null) try { vCall.close(); } catch (Exception ee) {};
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 la cr\u00e9ation du workspace.");
    } finally {
      if (vCall != null) try { vCall.close(); } catch (Exception ee) {};
      fPoolJdbc.hReleaseConnection(vConn);
    }
  }
  
  /**
   * The cached workspace, if any, is read without the map lock. Its fields are updated only after
   * the commit succeeds. A null title stores the code in the row through nvl and leaves the cached
   * title unchanged.
   */
  public void hUpdateWorkspace(String pCode, String pPassword, String pTitle, String pDescription, boolean pUseHistory, boolean pRevalidOnSsChange)
      throws Exception {
    Connection vConn = null;
    PreparedStatement vPrep = null;
    HWorkspace vWsp = (HWorkspace) fWorkspaces.get(pCode);
    try {
      vConn = fPoolJdbc.hGetConnection();
      StringBuffer vQuery = new StringBuffer(200);
      vQuery.append("update repos.info ri set ri.title=nvl(?, ri.code), ri.description = ?, ri.use_history = ?, ri.reval_on_ss_change = ?");
      // A workspace not loaded yet cannot be compared, so its timestamp is refreshed
      if (vWsp == null || (pUseHistory != vWsp.fUseHistory) | (pRevalidOnSsChange != vWsp.fRevalOnSsChange)) vQuery.append(", ri.ss_update = systimestamp");
      vQuery.append(" where ri.code = ?");
      vPrep = vConn.prepareStatement(vQuery.toString());
      vPrep.setString(1, pTitle);
      vPrep.setString(2, pDescription);
      vPrep.setInt(3, pUseHistory?1:0);
      vPrep.setInt(4, pRevalidOnSsChange?1:0);
      vPrep.setString(5, pCode);
      vPrep.execute();
      vConn.commit();
      if (vWsp != null) {
        if (pTitle != null) vWsp.fTitleWorkspace = pTitle;
        vWsp.fDescriptionWorkspace = pDescription;
        vWsp.fUseHistory = pUseHistory;
        vWsp.fRevalOnSsChange = pRevalidOnSsChange;
      }
    } catch (Exception e) {
      if (vPrep != null) try { vPrep.close(); } catch (Exception ee) {};
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 la modification du workspace.");
    } finally {
      if (vPrep != null) try { vPrep.close(); } catch (Exception ee) {};
      fPoolJdbc.hReleaseConnection(vConn);
    }
  }

  /**
   * The workspace leaves the cache and its pool is closed before the drop procedure runs, so
   * listeners are told of the removal even if the procedure then fails.
   */
  public void hDropWorkspace(String pCode, String pPassword) throws Exception {
    Connection vConn = null;
    CallableStatement vCall = null;
    try {
      HWorkspace vWsp = null;
      synchronized (fWorkspaces) {
        vWsp = (HWorkspace) fWorkspaces.remove(pCode);
      }
      if (vWsp != null) {
          vWsp.fPoolJdbc.wClosePool();
          xFireWspRemoved(pCode, vWsp);
      }

      vConn = fPoolJdbc.hGetConnection();
      vCall = vConn.prepareCall("begin repos.pkg_admin.drop_wsp(?); end;");
      vCall.setString(1, pCode);
      vCall.execute();
    } catch (Exception e) {
      if (vCall != null) try { vCall.close(); } catch (Exception ee) {};
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 la suppression du workspace.");
    } finally {
      if (vCall != null) try { vCall.close(); } catch (Exception ee) {};
      fPoolJdbc.hReleaseConnection(vConn);
    }
  }

  public final IHContentAccess hGetContentAccess() throws Exception {
    return fContentAccess;
  }
  
  /**
   * Space and code match case-insensitively and the version matches exactly; without a version the
   * hint and m_dt order make the newest row come first.
   */
  protected final IHItem xLoadItemByCodeVersion(String pSpace, String pCode, String pVersion)
      throws Exception {
    HItem vResult = null;
    Connection vConn = null;
    PreparedStatement vPrep = null;
    try {
      vConn = fPoolJdbc.hGetConnection();

      if (pVersion != null) {
        vPrep = vConn
            .prepareStatement("select /*+ INDEX(i IDX_ITEM_SP_CD_TS)*/ value(i).getClobVal() from item i where lower(i.xmldata.sp) = lower(?) and lower(i.xmldata.cd) = lower(?) and i.xmldata.vrs = ?");
        vPrep.setString(1, pSpace);
        vPrep.setString(2, pCode);
        vPrep.setString(3, pVersion);
      } else {
        vPrep = vConn
            .prepareStatement("select /*+ INDEX(i IDX_ITEM_SP_CD_TS)*/ value(i).getClobVal() from item i where lower(i.xmldata.sp) = lower(?) and lower(i.xmldata.cd) = lower(?) order by i.xmldata.m_dt desc");
        vPrep.setString(1, pSpace);
        vPrep.setString(2, pCode);
        // Without a version, only the newest row in m_dt order is read. No matching row gives null.
        vPrep.setMaxRows(1);
      }

      ResultSet vRes = vPrep.executeQuery();
      if (vRes.next()) {
        Reader vReader = vRes.getCharacterStream(1);
        // The item is built empty and filled from the XML CLOB; the reader is closed even when
        // parsing fails.
        vResult = new HItem(null, null);
        try {
          vResult.xLoad(vReader);
        } finally {
          vReader.close();
        }
        // The type is attached only after the content has been loaded.
        xSetItemType(vResult);
      }
    } catch (Exception e) {
      if (vPrep != null) vPrep.close();
      throw (Exception) HLogMgr.hAddMessage(e, "Echec au chargement de l'item d'espace '" + pSpace
          + "' de code '" + pCode + "' et de version '" + pVersion + "'.");
    } finally {
      if (vPrep != null) try { vPrep.close(); } catch (Exception ee) {};
      fPoolJdbc.hReleaseConnection(vConn);
    }
    return vResult;
  }

  /**
   * The query has no order clause, so the version order depends on the database.
   */
  protected final int xLoadVersionsItem(List pListToAppend, String pSpace, String pCode)
    throws Exception {
    int vNb = 0;
    Connection vConn = null;
    PreparedStatement vPrep = null;
    try {
      vConn = fPoolJdbc.hGetConnection();
      vPrep = vConn.prepareStatement("select /*+ INDEX(i IDX_ITEM_SP_CD_TS)*/ i.xmldata.vrs from item i where lower(i.xmldata.sp) = lower(?) and lower(i.xmldata.cd) = lower(?)");
      vPrep.setString(1, pSpace);
      vPrep.setString(2, pCode);
      ResultSet vRes = vPrep.executeQuery();
      String vVrs;
      while (vRes.next()) {
        vVrs = vRes.getString(1);
        pListToAppend.add(vVrs);
        ++vNb;
      }
    } catch (Exception e) {
      if (vPrep != null) vPrep.close();
      throw (Exception) HLogMgr.hAddMessage(e,"Echec au chargement des versions de l'item d'espace '"+pSpace+ "' de code '"+pCode+"'.");
    } finally {
      if (vPrep != null) try { vPrep.close(); } catch (Exception ee) {};
      fPoolJdbc.hReleaseConnection(vConn);
    }
    return vNb;
  }

  /**
   * The item type is looked up from the item's hGetIdSs value and set on the item as returned by
   * the lookup.
   */
  public final void xSetItemType(IHItem pItem) throws Exception {
    IHItemType vItemType = xGetItemType(pItem.hGetIdSs());
    pItem.hSetItemType(vItemType);
  }

  /**
   * Throws when the pool code is unknown to the pool manager.
   */
  public final void wInit() throws Exception {
    fPoolJdbc = HPoolConnectionJdbcMgr.hGet().hGetPool(fCodePoolJdbc);
    if (fPoolJdbc == null) throw HLogMgr.hNewException("Le code du pool de connection '"+ fCodePoolJdbc+ "' est incconu.");

    if (sDelayCheckCompil > 0) {
      fCompiler = new HRepository.XCompiler(this, "Item-type compiler asynch");
      // As a daemon the compiler thread does not keep the JVM running.
      fCompiler.setDaemon(true);
      fCompiler.start();
    }
  }
  
  public void wUnload() throws Exception {
  }

  public final void wSetCodePoolJdbc(String pCode) {
    fCodePoolJdbc = pCode;
  }

  public final void wSetDefaultWorkspacePassword(String pPassword) {
    fDefaultWorkspacePassword = pPassword;
  }
  public final void wSetFolderGenerations(ISrcNode pSource) {
    fFolderGenerations = pSource;
  }

  public final void wSetAccessContent(IHContentAccess pContentAccess) {
    fContentAccess = pContentAccess;
  }
  public String hGetImplementation() {
      return "Oracle";
  }

  // --- Référentiel tel que le lit la dernière génération (IHRepository) ---

  protected IWUnivers fUnivers = null;

  /**
   * Copied under its lock in xFireWspRemoved, so callbacks run without the lock and may add or
   * remove listeners.
   */
  protected List fReposListeners = new ArrayList();

  public final void wSetUniverse(IWUnivers pUnivers) {
    fUnivers = pUnivers;
  }

  public IWUnivers getUniverse() {
    return fUnivers;
  }

  /** Les workspaces d'une base sont chargés à la demande, avec le mot de passe par défaut. */
  public final IHWorkspace hGetWorkspace(String pCode, boolean pForceToLoad) throws Exception {
    return hGetWorkspace(pCode, (String) null);
  }

  /**
   * Failures are logged and turned into a null result instead of an exception.
   */
  public IHWorkspace getWsp(String pWspCode, boolean pEnableWaitMigration) {
    try {
      return hGetWorkspace(pWspCode, (String) null);
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Echec \u00e0 l'obtention du workspace '" + pWspCode + "'.");
      return null;
    }
  }

  /**
   * Passes a null version, so the newest version of the item is used.
   */
  public IHItemType hGetItemType(String pUriSs) throws Exception {
    return hGetItemType(HQCode.hGetSpaceFromUri(pUriSs), HQCode.hGetCodeFromUri(pUriSs), null);
  }

  public IWspWatcher hCreateWspWatcher(String pCdWsp) throws Exception {
    throw HLogMgr.hNewException("Cette impl\u00e9mentation ne g\u00e8re pas le suivi des workspaces.");
  }

  /** Une base ne donne pas de chemin local de ses workspaces. */
  public boolean isServerMode() {
    return true;
  }

  /**
   * Null listeners are ignored and one already registered is not added twice.
   */
  public void addReposListener(IReposListener pListener) {
    if (pListener == null) return;
    synchronized (fReposListeners) {
      if (!fReposListeners.contains(pListener)) fReposListeners.add(pListener);
    }
  }

  public void removeReposListener(IReposListener pListener) {
    synchronized (fReposListeners) {
      fReposListeners.remove(pListener);
    }
  }

  protected final void xFireWspRemoved(String pCode, IHWorkspace pWsp) {
    Object[] vListeners;
    synchronized (fReposListeners) {
      vListeners = fReposListeners.toArray();
    }
    for (int i = 0; i < vListeners.length; i++) ((IReposListener) vListeners[i]).wspRemoved(pCode, pWsp);
  }

  /**
   * Filled lazily by hCreateReqItem and hCreateReqItemNet on first use.
   */
  static Class reqItemBySpaceClass, reqItemPointedClass, reqItemPointerClass, reqItemOfTypeClass, reqItemInStatusClass;
  static Class reqItNetBaseClass;

  /**
   * A missing class is turned into NoClassDefFoundError, which is an Error and not caught by
   * callers catching Exception.
   */
  static Class classForName(String pClassName) {
    try {
      return Class.forName(pClassName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /** Background thread that periodically compiles the item types of every loaded workspace. */
  protected static class XCompiler extends Thread {
    private final HRepository fRepository;
    public XCompiler(HRepository pRepository, String pName) {
      super(pName);
      fRepository = pRepository;
    }
    @Override
    public void run() {
      // The loop never ends. Any failure abandons the rest of the pass and is logged only when an
      // item type had been reached; the thread then sleeps and starts over.
      while(true) {
        HWorkspace vWsp = null;
        IHItemType vItemType = null;
        try {
          // The workspace map is iterated here without taking its lock.
          Iterator vIt = fRepository.fWorkspaces.values().iterator();
          while(vIt.hasNext()) {
            vWsp = null;
            vItemType = null;
            vWsp = (HWorkspace) vIt.next();
            for(int j=0; j<vWsp.fItemTypes.size(); j++) {
              vItemType = (IHItemType)vWsp.fItemTypes.get(j);
              // The result is discarded; the call is made only for its effect on each item type.
              vItemType.hGetModuleIdentif();
            }
          }
        }
        catch(Throwable e) {
          if (vItemType != null) HLogMgr.hPublishException(e, "Echec \u00e0 la compilation d'un itemType "+vItemType);
        }
        try { Thread.sleep(sDelayCheckCompil); } catch (Throwable e) {};
      }
    }
  }
}
