package com.velvevo.m.bdp.item;

/**
 * Curseur sur le résultat d'une recherche d'items (IHSearchItem.hSearchItems).
 */
public interface IHSearchResultSet {

  /**
   * Passe au résultat suivant.
   * @return false quand il n'y en a plus.
   */
  public boolean hNext() throws Exception;

  /**
   * L'item courant, dans la forme demandée à hSearchItems (HItemDef et dérivés, ou HItem).
   */
  public Object hGetCurrentItem() throws Exception;

  /**
   * Libère le curseur.
   */
  public void hCloseResultSet() throws Exception;
}
