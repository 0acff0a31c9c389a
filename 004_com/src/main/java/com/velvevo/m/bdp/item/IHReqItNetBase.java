package com.velvevo.m.bdp.item;

/**
 * Pointeurs d'un item sur un champ : pType vaut 1 pour les refs des champs de l'item, plus de 1 pour
 * ses liens, -1 pour les refs qui pointent sur l'item, 0 ou moins de -1 pour les liens qui le
 * pointent (HItemDefVersNet.POINTER_*).
 */
public interface IHReqItNetBase extends IHReqItNet {

  /**
   * @param pType Le type de pointeurs.
   * @param pNameNs L'espace de nom du champ, null pour tous.
   * @param pName Le nom du champ, null pour tous.
   */
  public void hSetValues(int pType, String pNameNs, String pName);
}
