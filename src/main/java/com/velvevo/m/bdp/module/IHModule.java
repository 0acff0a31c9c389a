package com.velvevo.m.bdp.module;

import com.velvevo.m.bdp.itemtype.IHItemType;

/**
 * Module d'un type d'item : un traitement (identification, enregistrement, renommage, présentation,
 * facettes...) déclaré par la compilation du type sous un code de module.
 */
public interface IHModule {

  /**
   * Le type d'item qui porte le module.
   */
  public IHItemType hGetItemType();

  /**
   * Le code sous lequel le module est déclaré dans son type.
   */
  public String hGetCodeModule();

  /**
   * Appelé une fois la compilation du type terminée pour que le module signale ses problèmes au type
   * (IHItemType.wAddCompilProblem).
   */
  public void wCheckCompilProblems();

  /**
   * Appelé une fois tous les modules du type déclarés pour que le module retrouve ceux qu'il utilise.
   */
  public void wLinkModules();

  /**
   * Appelé quand le type est réinitialisé ou supprimé : le module libère ce qu'il retient.
   */
  public void wRemove();
}
