package com.velvevo.m.bdp.item;

/**
 * Items qui pointent sur un item.
 */
public interface IHReqItemPointer extends IHReqItem {

  /**
   * @param pTypePointer Le type de pointeur (HItemDefVersNet.POINTER_*).
   * @param pSpace L'espace de l'item pointé.
   * @param pCode Le code de l'item pointé.
   */
  public void hSetValues(int pTypePointer, String pSpace, String pCode);
}
