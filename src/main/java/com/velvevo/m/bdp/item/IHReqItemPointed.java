package com.velvevo.m.bdp.item;

/**
 * Items pointés par un item.
 */
public interface IHReqItemPointed extends IHReqItem {

  /**
   * @param pTypePointer Le type de pointeur (HItemDefVersNet.POINTER_*).
   * @param pSpace L'espace de l'item pointeur.
   * @param pCode Le code de l'item pointeur.
   */
  public void hSetValues(int pTypePointer, String pSpace, String pCode);
}
