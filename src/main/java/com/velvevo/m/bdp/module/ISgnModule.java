package com.velvevo.m.bdp.module;

/**
 * Module déclaré pour une signature d'item : plusieurs modules d'un type peuvent partager un code, le
 * type retient celui dont la signature correspond le mieux à celle de l'item (IHItemType.hGetSgnModule).
 */
public interface ISgnModule extends IHModule {

  /**
   * Degré de correspondance avec la signature d'un item : 0 si elle ne correspond pas, d'autant plus
   * élevé qu'elle correspond mieux.
   */
  public int isMatchSgn(String pSgn) throws Exception;
}
