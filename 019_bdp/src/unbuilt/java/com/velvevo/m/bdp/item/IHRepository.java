/*
 * Declares the repository-level operations. Items and item types are looked up by space, code and
 * version, or by numeric id. List methods fill a List given by the caller and return an int.
 * Transactions are opened and closed here. Workspaces are created, updated, listed, fetched and
 * dropped by code. Listeners can be registered to hear of workspace removal, and wUnload releases
 * the repository as a whole.
 */
package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.IHTransaction;

import java.util.List;

public interface IHRepository {
  /**
   * Fixed space, code and attribute names shared through this interface by implementations and
   * callers.
   */
  public final static String SPACE_ADMIN = "system";
  public final static String CODE_SS_OF_SS = "root.ss.xml";
  public final static String ATTR_REF_NAME_SSPARENT = "parent";
  public final static String ATTR_STRING_NAME_FORMAT = "format";

  public IHItem hGetItem(String pSpace, String pCode, String pVersion) throws Exception;

  public IHItem hGetItem(int pId) throws Exception;

  /**
   * The request is an IHReqItem, such as one built by hCreateReqItem; matching entries are added
   * to pList rather than returned.
   */
  public int hListItems(List pList, IHReqItem pReq) throws Exception;

  public int hListItemDefs(List pList, IHReqItem pReq) throws Exception;

  public int hListItemDefVers(List pList, IHReqItem pReq) throws Exception;

  public int hListVersionsItem(List pList, String pCode, String pSpace) throws Exception;

  public int hCountItems(IHReqItem pReq) throws Exception;

  public int hListSpaces(List pList, String pSpace) throws Exception;

  public IHSearchItem hCreateSearch(IHSearchExpLib pExpLib) throws Exception;

  public IHReqItem hCreateReqItem(Class pClassItem) throws Exception;

  /**
   * Builds a request object of type IHReqItNet for the given class, separate from the plain
   * IHReqItem made by hCreateReqItem.
   */
  public IHReqItNet hCreateReqItemNet(Class pClass) throws Exception;

  public IHItemType hGetItemType(String pNameSpace, String pCode, String pVersion) throws Exception;

  public IHItemType hGetItemType(int pId) throws Exception;

  /**
   * A transaction obtained here is handed back through hTransactionClose.
   */
  public IHTransaction hTransactionOpen() throws Exception;

  public void hTransactionClose(IHTransaction pT) throws Exception;

  public IHWorkspace hGetWorkspace(String pCode, boolean pValidate) throws Exception;

  public int hListWorkspaces(List pList) throws Exception;

  public void hCreateWorkspace(String pCode, String pTitle, String pDescription, String pFolder, boolean pUseHistory, boolean pRevalOnSsChange) throws Exception;

  /**
   * Takes the same six settings as hCreateWorkspace, with the workspace picked by pCode.
   */
  public void hUpdateWorkspace(String pCode, String pTitle, String pDescription, String pFolder, boolean pUseHistory, boolean pRevalOnSsChange) throws Exception;

  /**
   * Supprime le workspace.
   */
  public void hDropWorkspace(String pCode, String pServletRcopyFolder) throws Exception;

  public IWspWatcher hCreateWspWatcher(String pServletIdRecalculateSs) throws Exception;

  public IHContentAccess hGetContentAccess() throws Exception;

  /**
   * @return L'implémentation du dépôt.
   */
  public String hGetImplementation();

  /**
   * Callback interface whose wspRemoved receives the workspace being removed. Implementations are
   * registered and unregistered through the two methods below.
   */
  public interface IReposListener {
    public void wspRemoved(IHWorkspace pWsp);
  }

  public void addReposListener(IReposListener pL);

  public void removeReposListener(IReposListener pL);

  /**
   * Libère les ressources du dépôt.
   */
  public void wUnload() throws Exception;
}
