package com.velvevo.m.bdp.item;

/**
 * Items d'un espace.
 */
public interface IHReqItemBySpace extends IHReqItem {

  /**
   * @param pSpace L'espace des items.
   * @param pWithItemNulls true pour retenir aussi les items inexistants (status -1).
   */
  public void hSetValues(String pSpace, boolean pWithItemNulls);
}
