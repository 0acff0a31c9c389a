package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.IHTransaction;

import java.util.List;

/**
 * Repository-level access. IHWorkspace declares matching lookups and lists that take an explicit
 * IHTransaction.
 */
public interface IHRepository {

	public static final String SPACE_ADMIN = "system";

	public static final String CODE_SS_OF_SS = "root.ss.xml";

	public static final String ATTR_REF_NAME_SSPARENT = "parent";

	public static final String ATTR_STRING_NAME_FORMAT = "format";


	public IHItem hGetItem(String pSpace, String pCode) throws Exception;

	/**
	 * Gets an item pointed by the given version.
	 *
	 * @param pSpace : space of the item
	 * @param pCode : code of the item
	 * @param pVersion : pointing version
	 */
	public IHItem hGetItem(String pSpace, String pCode, String pVersion) throws Exception;

	public IHItem hGetItem(int pId) throws Exception;

	/**
	 * List some items given the request object.
	 *
	 * @param pListItems : list of the items
	 * @param pReq : the request specifying the cardinal of the reponse list
	 */
	public int hListItems(List pListItems, IHReqItem pReq) throws Exception;

	/**
	 * List some item definitions given the request object.
	 *
	 * @param pListItems : list of the item definitions
	 * @param pReq : the request specifying the cardinal of the reponse list
	 */
	public int hListItemDefs(List pListItems, IHReqItem pReq) throws Exception;

	/**
	 * List some item definitions given the request object.
	 *
	 * @param pListItems : list of the item definitions
	 * @param pReq : the request specifying the cardinal of the reponse list
	 */
	public int hListItemDefVers(List pListItems, IHReqItem pReq) throws Exception;
	
	/**
	 * Retourne les versions d'un item
	 *
	 * @param pListItems : the result list
	 * @param pCode : code qualifié (space$code)
	 */
	public int hListVersionsItem(List pListItems, String pCode) throws Exception;
	
	/**
	 * Retourne les versions d'un item
	 *
	 * @param pListItems : the result list
	 * @param pSpace : l'espace d'origine de l'item
	 * @param pCode : code d'origine de l'item
	 */
	public int hListVersionsItem(List pListItems, String pSpace, String pCode) throws Exception;

	/**
	 * Count some items given the request object.
	 *
	 * @param pReq : the request specifying the cardinal of the reponse list
	 */
	public int hCountItems(IHReqItem pReq) throws Exception;


	public int hListSpaces(List pList, String pPrefixSpace) throws Exception;


	/**
	 * Create a search object.
	 *
	 * @param pExp : the search expression
	 */
	public IHSearchItem hCreateSearch(IHSearchExpLib pExp) throws Exception;

	public IHReqItem hCreateReqItem(Class pClassItem) throws Exception;

	public IHReqItNet hCreateReqItemNet(Class pClassItem) throws Exception;


	/**
	 * Fetch an itemType given space and code.
	 *
	 * @param pSpace : space of the itemtype
	 * @param pCode : code of the item type 
	 * @return IHItemType
	 */
	public IHItemType hGetItemType(String pSpace, String pCode) throws Exception;

	public IHItemType hGetItemType(String pSpace, String pCode, String pVersion) throws Exception;

	public IHItemType hGetItemType(int pId) throws Exception;

	/**
	 * Pairs with hTransactionClose, which ends a transaction opened here.
	 */
	public IHTransaction hTransactionOpen() throws Exception;

	public void hTransactionClose(IHTransaction pTrans) throws Exception;

	public IHWorkspace hGetWorkspace(String pCode, String pUrlBd) throws Exception;

	public int hListWorkspaces(List pList) throws Exception;

	/**
	 * Create and update take the same fields. pUseHistory and pRevalOnSsChange match
	 * IHWorkspace.hGetUseHistory and hGetRevalOnSsChange.
	 */
	public void hCreateWorkspace(String pCode, String pTitle, String pDescription, String pFolder, boolean pUseHistory, boolean pRevalOnSsChange) throws Exception;

	public void hUpdateWorkspace(String pCode, String pTitle, String pDescription, String pFolder, boolean pUseHistory, boolean pRevalOnSsChange) throws Exception;

	/**
	 * The workspace is addressed by code and database URL, as in hGetWorkspace.
	 */
	public void hDropWorkspace(String pCode, String pUrlBd) throws Exception;

	public IHContentAccess hGetContentAccess() throws Exception;

	public String hGetImplementation();

	public void wUnload() throws Exception;


}
