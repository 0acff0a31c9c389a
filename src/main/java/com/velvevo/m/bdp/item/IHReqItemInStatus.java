package com.velvevo.m.bdp.item;

/**
 * Items dans un status donné (IHItemDef.STATUS_*).
 */
public interface IHReqItemInStatus extends IHReqItem {

  /**
   * Status the items must be in, one of IHItemDef.STATUS_*.
   */
  public void hSetValues(int pStatus);
}
