package com.velvevo.m.bdp.item.fs;

/**
 * Requête d'items du référentiel fichiers (IHReqItem créée par hCreateReqItem) : parcourt les items
 * qu'elle retient dans le cache du workspace, le premier par wInitRequest, les suivants par
 * wGetNext, null à la fin.
 */
public interface IWReqItemFs {

  /**
   * Starts the walk over the item cache of pWsp and returns the first item kept, or null if there
   * is none.
   */
  public XItemCache wInitRequest(HWorkspaceFs pWsp) throws Exception;

  public XItemCache wGetNext() throws Exception;
}
