package com.velvevo.m.bdp.item;

public interface IHItemDef {
  /**
   * ID_NULL and STATUS_NULL use -1 to mean no value. STATUS_UNKNOWN uses a separate value, -99.
   */
  final static int ID_NULL = -1;
  /** Uri d'un item inexistant ou non renseigné. */
  final static String URI_NULL = null;
  final static int STATUS_NULL = -1;
  final static int STATUS_UNKNOWN = -99;
  final static int STATUS_OK = 1;
  final static int STATUS_WARNINGS = 2;
  final static int STATUS_ERRORS = 3;
  final static int STATUS_VALIDPENDING = 11;
  final static int STATUS_UNVALIDATED = 12;

  /**
   * These are the element and attribute names written for an item, so changing one changes the
   * stored format.
   */
  final static String TAG_ITEM = "item";
  final static String TAG_ITEM_ATT_CODE = "cd";
  final static String TAG_ITEM_ATT_CODENS = "sp";
  final static String TAG_ITEM_ATT_TITLE = "ti";
  final static String TAG_ITEM_ATT_SIGNATURE = "sgn";
  final static String TAG_ITEM_ATT_IDITEM = "idIt";
  final static String TAG_ITEM_ATT_IDSS = "idSs";
  final static String TAG_ITEM_ATT_STATUS = "status";
  final static String TAG_ITEM_ATT_CODESS = "cdSs";
  final static String TAG_ITEM_ATT_CODESSNS = "spSs";

  public String hGetCode();

  public String hGetSpace();

  public int hGetId();

  public int hGetIdSs();

  public String hGetTitle();

  public String hGetSignature();

  public int hGetStatus();

  /** Uri de l'item dans son workspace. */
  public String getUri();

  /** Uri du type de l'item (sa feuille de stockage). */
  public String getUriSs();

  public IHWorkspace hGetWorkspace();

  /** Le noeud source de l'item dans son workspace, null s'il n'est pas connu. */
  public IWspSrc getSrcNode();
}
