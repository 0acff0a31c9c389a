package com.velvevo.m.co.univers;

/**
 * Contexte d'exécution d'un univers (ancienne génération) : l'environnement qui reçoit les
 * requêtes et construit les urls des agents et des services (ex : HContextExecHttpServlet).
 */
public interface IWContextExec {

  /**
   * Type du contexte d'execution (ex : "http-servlet").
   */
  public String hGetType();
}
