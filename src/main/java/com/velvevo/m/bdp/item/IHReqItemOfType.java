package com.velvevo.m.bdp.item;

/**
 * Items d'un type d'item, donné par l'espace et le code de sa feuille de stockage.
 */
public interface IHReqItemOfType extends IHReqItem {

  /**
   * Space and code of the storage sheet that stands for the item type.
   */
  public void hSetValues(String pSpaceSs, String pCodeSs);
}
