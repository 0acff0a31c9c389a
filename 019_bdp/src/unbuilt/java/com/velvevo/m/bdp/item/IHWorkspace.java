package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.util.Iterator;
import java.util.List;

/**
 * This is one workspace of a repository. Most item reads and writes take the transaction they run
 * in, which is obtained from hTransactionOpen.
 */
public interface IHWorkspace {
  final static String RIGHT_READ = "Read";
  final static String RIGHT_WRITE = "Write";

  /**
   * pRightName is expected to be one of the RIGHT_ constants.
   */
  public boolean hCheckRight(IWUser pUser, String pRightName);

  /**
   * An item is looked up either by space and code or by numeric id, within the given transaction.
   */
  public IHItem hGetItem(String pSpace, String pCode, IHTransaction pT) throws Exception;

  public IHItem hGetItem(int pId, IHTransaction pT) throws Exception;

  public HItemDef hGetItemDef(String pSpace, String pCode, IHTransaction pT) throws Exception;

  public HItemDefVers hGetItemDefVers(String pSpace, String pCode, IHTransaction pT) throws Exception;

  public HItemDefVersNet hGetItemDefVersNet(String pSpace, String pCode, IHReqItNet[] pReqs, int pDepth, IHTransaction pT) throws Exception;

  public HItemDefVersRes hGetItemDefVersRes(String pSpace, String pCodeItem, IHTransaction pT) throws Exception;

  /**
   * Ajoute les ref d'historique d'un item dans une liste.
   * @param pList La liste à compléter.
   * @param pSpace Le space de l'item.
   * @param pCode Le code de l'item.
   * @param pT La transaction
   */
  public int hListHistoItem(List pList, String pSpace, String pCode, IHTransaction pT) throws Exception;

  /**
   * Like the other hList methods, this fills the caller's list instead of returning a new one.
   */
  public int hListItems(List pList, IHReqItem pReq, IHTransaction pT) throws Exception;

  /**
   * Ajoute à la liste les ItemDef correspondant à la requête.
   * @param pList La liste dans laquelle ajouter les ItemDef.
   * @param pReq La requête.
   * @param pT La transaction
   */
  public int hListItemDefs(List pList, IHReqItem pReq, IHTransaction pT) throws Exception;

  public int hListItemDefVers(List pList, IHReqItem pReq, IHTransaction pT) throws Exception;

  public int hListItemDefVersRes(List pList, IHReqItem pReq, IHTransaction pT) throws Exception;
  
  public int hCountItems(IHReqItem pReq, IHTransaction pT) throws Exception;

  /**
   * Retourne l'ensemble des espaces de noms commencant par un certain nom.
   * @param pList La liste à compléter.
   * @param pSpacePart Le début des espaces.
   * @param pT La transaction
   */
  public int hListSpaces(List pList, String pSpacePart, IHTransaction pT) throws Exception;

  /**
   * This variant selects spaces with a request rather than with a name prefix.
   */
  public int hListSpaces(List pList, IHReqItem pReq, IHTransaction pT) throws Exception;

  public IHSearchItem hCreateSearch(IHSearchExpLib pExpLib) throws Exception;

  public IHItem hCreateItem(IHItemType pItemType, String pSpace, String pCode) throws Exception;

  /**
   * The item types of this workspace are looked up without a version, unlike
   * IHRepository.hGetItemType.
   */
  public IHItemType hGetItemType(String pNameSpace, String pCode) throws Exception;

  public IHItemType hGetItemType(int pId) throws Exception;

  public Iterator hGetItemTypes() throws Exception;

  public int hListItemTypesInUse(List pList, IHTransaction pT) throws Exception;

  public IFacetCache getFacetCache(int pType, String pName, HParamsQueryString pParams) throws Exception;

  /**
   * @return Une nouvelle Transaction ouverte.
   */
  public IHTransaction hTransactionOpen() throws Exception;

  /**
   * The transaction passed in must come from this workspace's hTransactionOpen. It ends with
   * either a commit or a rollback.
   */
  public void hTransactionCommit(IHTransaction pT) throws Exception;

  public void hTransactionRollback(IHTransaction pT) throws Exception;

  /**
   * Enregistre un item dans le workspace.
   * @param pItem
   * @param pT La transaction.
   * @param pOpt Options de save.
   */
  public void hSaveItem(IHItem pItem, IHTransaction pT, int pOpt) throws Exception;

  /**
   * Supprime un item du workspace.
   */
  public boolean hRemoveItem(String pSpace, String pCode, IHTransaction pT, int pOpt) throws Exception;

  /**
   * Listeners are keyed by item type id, so unsubscribing needs the same id and listener that were
   * used to subscribe.
   */
  public void hSubscribeItemUpdates(int pIdType, IHItemUpdatesListener pListener);

  public void hUnsubscribeItemUpdates(int pIdType, IHItemUpdatesListener pListener);

  /**
   * Versionne un item.
   */
  public int hVersionItem(int pId, String pVersion, String pVersionComment, IHTransaction pT) throws Exception;

  public int hReleaseItem(int pIdSs, IHTransaction pT) throws Exception;

  /**
   * A space can be declared, checked and removed independently of the items it holds.
   */
  public void hDeclareSpace(String pSpace, IHTransaction pT) throws Exception;

  public boolean hIsSpaceDeclared(String pSpace, IHTransaction pT) throws Exception;

  public boolean hRemoveSpace(String pSpace, IHTransaction pT) throws Exception;

  /**
   * This is the repository that owns this workspace.
   */
  public IHRepository hGetRepository();

  public String hGetCodeWorkspace();

  public String hGetTitleWorkspace() throws Exception;

  public String hGetDescriptionWorkspace() throws Exception;

  public IHSource hGetFolderGeneration();

  public boolean hGetUseHistory() throws Exception;

  public boolean hGetRevalOnSsChange() throws Exception;
}
