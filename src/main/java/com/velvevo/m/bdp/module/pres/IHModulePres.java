package com.velvevo.m.bdp.module.pres;

import com.velvevo.m.bdp.module.IHModule;

/**
 * Module de présentation d'un type d'item : son intitulé et ses icones.
 */
public interface IHModulePres extends IHModule {

  /**
   * L'intitulé du type d'item.
   */
  public String hGetTitleItemType();

  /**
   * L'url de l'icone d'une ressource de l'item dans un mode d'affichage ; avec les deux paramètres
   * null, l'icone par défaut.
   */
  public String hGetIconUrlInIhm(String pUriRessource, String pNameMode);
}
