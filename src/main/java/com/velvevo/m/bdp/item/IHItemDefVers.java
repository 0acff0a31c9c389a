package com.velvevo.m.bdp.item;

import java.util.Date;

public interface IHItemDefVers extends IHItemDef {
  /**
   * These are extra attribute names written on the item element for versioned definitions.
   */
  final static String TAG_ITEM_ATT_MODIFDT = "mDt";
  final static String TAG_ITEM_ATT_USR = "usr";
  final static String TAG_ITEM_ATT_VERSION = "vrs";
  final static String TAG_ITEM_ATT_VERSCOMM = "vrsCom";

  public String hGetVersion();

  public String hGetVersionComment();

  /**
   * @return L'identifiant de l'utilisateur qui a mis à jour l'item.
   */
  public String hGetUser();

  /**
   * @return La date de modification de l'item.
   */
  public Date hGetModifDt() throws Exception;

  public void hSetUser(String pUsr) throws Exception;
}
