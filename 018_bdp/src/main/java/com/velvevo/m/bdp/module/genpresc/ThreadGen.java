package com.velvevo.m.bdp.module.genpresc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread de génération : porte le pool général de l'application, où s'exécutent les générations
 * et les traitements de fond qui le partagent (services batch de poolSize -2).
 */
public class ThreadGen {

  /** Taille du pool général ; 0 ou moins : pool sans limite. Lue à la création du pool. */
  public static int sSizePoolGenerators = -1;

  protected static ExecutorService sExecutor = null;

  /**
   * Le pool général, créé au premier appel : pool fixe de sSizePoolGenerators threads, ou pool
   * sans limite.
   */
  public static synchronized ExecutorService getExecutorService() {
    if (sExecutor == null) {
      if (sSizePoolGenerators <= 0) sExecutor = Executors.newCachedThreadPool();
      else sExecutor = Executors.newFixedThreadPool(sSizePoolGenerators);
    }
    return sExecutor;
  }
}
