package com.velvevo.src.feature.lifecycle;

/**
 * Un état de cycle de vie de l'historique d'une source : l'état, son auteur et sa date.
 */
public interface ILifeCycleData {

  /**
   * One past state, with the same fields and date unit (ms) as the current state of
   * ILifeCycleAspect.
   */
  public String getLcState();

  public String getLcBy();

  public long getLcDate();
}
