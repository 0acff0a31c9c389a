package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.objecttype.IItemType;

/**
 * Identity, status and type of a workspace item, without its attributes.
 */
public interface IItemDef {

  /**
   * The null URI is written as a named constant.
   */
  final static public String URI_NULL = null;
  /**
   * Negative values are special states. 1 to 3 are validation results of increasing severity, and
   * 11 means validation is pending.
   */
  final static public int STATUS_NULL = -1;
  final static public int STATUS_CONFLICT = -2;
  final static public int STATUS_UNKNOWN = -99;
  final static public int STATUS_OK = 1;
  final static public int STATUS_WARNINGS = 2;
  final static public int  STATUS_ERRORS = 3;
  final static public int STATUS_VALIDPENDING = 11;
  
  static final String TAG_ITEM = "item";
  static final String TAG_ITEM_ATT_URI = "uri";
  /**
   * The stable id, unlike uri, which follows the item's location.
   */
  static final String TAG_ITEM_ATT_SRCID = "srcId";
  static final String TAG_ITEM_ATT_URISS = "uriSs";
  static final String TAG_ITEM_ATT_TITLE = "ti";
  /**
   * Serialized in short form as "sgn".
   */
  static final String TAG_ITEM_ATT_SIGNATURE = "sgn";
  static final String TAG_ITEM_ATT_STATUS = "status";

  /**
   * Retourne l'URI de l'Item (dans le Wsp contenant)
   * @return
   */
  String getSrcUri();

  /**
   * Retourne l'URI stable de l'Item (dans le Wsp)
   * @return
   */
  String getSrcId();

  IItemType getItemType() ;
  
  /**
   * Retourne le statut de validation de l'objet (STATUS)
   * @return
   */
  int getStatus();

  /**
   * Retourne le titre de l'Item (dans le Wsp)
   * @return
   */
  String getTitle();

  /**
   * Retourne la signature de l'Item
   * @return
   */
  String getSignature();

  /**
   * Récupère la source représentant cet objet.
   * @return
   */
  IWspSrc getSrcNode();

  IHWorkspace getWorkspace();
  
  void setSrcUri(String pSrcUri);
  
  void setSrcId(String pSrcId);
  
  void setStatus(int pStatus);
  
  void setSrcNode(IWspSrc pSrcNode);
  
  /**
   * Affecte le type de cet objet.
   * @param pItem le type de l'objet
   * @throws Exception
   */
  void setItemType(IItemType pItem) throws Exception;

  void setTitle(String pTitle);

  void setSignature(String pSignature);
}
