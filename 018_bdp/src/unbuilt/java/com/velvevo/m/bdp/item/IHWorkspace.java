package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.IHSource;

import java.util.Iterator;
import java.util.List;

/**
 * Most calls take an IHTransaction obtained from hTransactionOpen and ended by hTransactionCommit
 * or hTransactionRollback.
 */
public interface IHWorkspace {

	/**
	 * Historique automatique
	 */
	public static final int HISTO_AUTO = 0;

	/**
	 * Une sauvegarde => une version histo
	 */
	public static final int HISTO_ALWAYS = 1;

	/**
	 * Toujours en HEAD (pas d'historique)
	 */
	public static final int HISTO_NEVER = 2;


	/**
	 * Values for pRight in hCheckRight.
	 */
	public static final String RIGHT_READ = "Read";

	public static final String RIGHT_WRITE = "Write";


	public IHRepository hGetRepository();


	public String hGetCodeWorkspace();

	public String hGetTitleWorkspace() throws Exception;

	public String hGetDescriptionWorkspace() throws Exception;

	public IHSource hGetFolderGeneration();

	public boolean hGetUseHistory() throws Exception;

	public boolean hGetRevalOnSsChange() throws Exception;

	public boolean hCheckRight(IWUser pUser, String pRight);

	public IHItem hGetItem(String pSpace, String pCode, IHTransaction pTrans) throws Exception;

	public IHItem hGetItem(int pId, IHTransaction pTrans) throws Exception;

	/**
	 * These return the definition classes of this package rather than a full IHItem.
	 */
	public HItemDef hGetItemDef(String pSpace, String pCode, IHTransaction pTrans) throws Exception;

	public HItemDefVers hGetItemDefVers(String pSpace, String pCode, IHTransaction pTrans) throws Exception;

	public HItemDefVersNet hGetItemDefVersNet(
			String pSpace, String pCode, IHReqItNet[] pReqItemNetArr, int pDepth, IHTransaction pTrans)
					throws Exception;

	public HItemDefVersRes hGetItemDefVersRes(String pSpace, String pCode, IHTransaction pTrans) throws Exception;

	public int hListHistoItem(List pList, String pSpace, String pCode, IHTransaction pTrans) throws Exception;

	public int hListItems(List pList, IHReqItem pReqItem, IHTransaction pTrans) throws Exception;

	public int hListItemDefs(List pList, IHReqItem pReqItem, IHTransaction pTrans) throws Exception;

	public int hListItemDefVers(List pList, IHReqItem pReqItem, IHTransaction pTrans) throws Exception;

	public int hListItemDefVersRes(List pList, IHReqItem pReqItem, IHTransaction pTrans) throws Exception;

	public int hCountItems(IHReqItem pReqItem, IHTransaction pTrans) throws Exception;

	public int hListSpaces(List pList, String pPrefixSpace, IHTransaction pTrans) throws Exception;

	/**
	 * Liste les espaces correspondant à la requête pReqItem.
	 */
	public int hListSpaces(List pList, IHReqItem pReqItem, IHTransaction pTrans) throws Exception;


	public IHSearchItem hCreateSearch(IHSearchExpLib pExp) throws Exception;

	public IHItem hCreateItem(IHItemType pItemType, String pSpace, String pCode) throws Exception;

	public IHItemType hGetItemType(String pSpace, String pCode) throws Exception;

	public IHItemType hGetItemType(int pId) throws Exception;

	public Iterator hGetItemTypes() throws Exception;

	public int hListItemTypesInUse(List pList, IHTransaction pTrans) throws Exception;
	
	public IHTransaction hTransactionOpen() throws Exception;

	public void hTransactionCommit(IHTransaction pTrans) throws Exception;

	public void hTransactionRollback(IHTransaction pTrans) throws Exception;

	public void hSaveItem(IHItem pItem, int pHistoMode, IHTransaction pTrans) throws Exception;

	public boolean hInsertItem(IHItem pItem, IHTransaction pTrans) throws Exception;

	/**
	 * pIdSs is the same kind of value as HItemDef.fIdSs.
	 */
	public boolean hRemoveItem(String pSpace, String pCode, int pIdSs, IHTransaction pTrans) throws Exception;

	/**
	 * Subscribes a listener to item updates. 
	 *
	 * @param pIdItem : the id of the item to spy on
	 * @param pListener : the subscribed listener
	 */
	public void hSubscribeItemUpdates(int pIdItem, IHItemUpdatesListener pListener);
	
	/**
	 * Unsubscribes a listener from item updates. 
	 *
	 * @param pIdItem : the id of the item to spy on
	 * @param pListener : the unsubscribed listener
	 */
	public void hUnsubscribeItemUpdates(int pIdItem, IHItemUpdatesListener pListener);
	
	public int hVersionItem(int pIdItem, String pVersion, String pForceVersion, IHTransaction pTrans) throws Exception;

	public int hReleaseItem(int pIdItem, IHTransaction pTrans) throws Exception;

	public void hDeclareSpace(String pSpace, IHTransaction pTrans) throws Exception;

	public boolean hIsSpaceDeclared(String pSpace, IHTransaction pTrans) throws Exception;

	public boolean hRemoveSpace(String pSpace, IHTransaction pTrans) throws Exception;




}
