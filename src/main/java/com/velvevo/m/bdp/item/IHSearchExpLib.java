package com.velvevo.m.bdp.item;

/**
 * Bibliothèque des expressions de recherche d'un référentiel : associe un type d'expression à
 * l'expression qui le traite.
 */
public interface IHSearchExpLib {

  /**
   * Nouvelle expression pour ce type, null si le type est inconnu.
   */
  public Object hGetExpByType(String pType, IHRepository pRepos);
}
