package com.velvevo.m.bdp.module.genpresc;

import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.ge.generator.IGenerator;

import eu.velvevo.fw.util.lang.TunneledException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread de génération : porte le pool général de l'application, où s'exécutent les générations
 * et les traitements de fond qui le partagent (services batch de poolSize -2).
 */
public class ThreadGen {

  /** Taille du pool général ; 0 ou moins : pool sans limite. Lue à la création du pool. */
  public static int sSizePoolGenerators = -1;

  /**
   * Created on the first getExecutorService call and only assigned while null, so it is never
   * replaced.
   */
  protected static ExecutorService sExecutor = null;

  protected IHModuleGenPresc fPresc;

  protected IWInstFormation fInst;

  protected IGenerator fGenerator;

  protected IUser fUser;

  protected String fMode, fSkin, fLang;

  /** Génération de pInst par pGen (sa destination prise) ; utilisateur, mode, skin et langue peuvent être null. */
  public void setProps(IHModuleGenPresc pPresc, IWInstFormation pInst, IGenerator pGen, IUser pUser, String pMode, String pSkin, String pLang) {
    fPresc = pPresc;
    fInst = pInst;
    fGenerator = pGen;
    fUser = pUser;
    fMode = pMode;
    fSkin = pSkin;
    fLang = pLang;
  }

  /** Génère puis rend la destination ; une erreur de la génération est dans ses traces (statut failed), elle n'est pas remontée. */
  public void run() {
    // A failed generation is not rethrown; the flag only tells closeDestination how to close.
    boolean vInError = false;
    try {
      fGenerator.generate(fInst, fUser, fMode, fSkin, fLang);
    } catch (Exception e) {
      vInError = true;
    }
    // The destination is closed after every generation, failed or not. A failure while closing is
    // rethrown unchecked, since run declares no exception.
    try {
      fGenerator.closeDestination(vInError);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Le pool général, créé au premier appel : pool fixe de sSizePoolGenerators threads, ou pool
   * sans limite.
   */
  public static synchronized ExecutorService getExecutorService() {
    // Synchronized so that concurrent first calls create a single pool. A change to
    // sSizePoolGenerators after that has no effect. With the default -1 the pool is unbounded.
    if (sExecutor == null) {
      if (sSizePoolGenerators <= 0) sExecutor = Executors.newCachedThreadPool();
      else sExecutor = Executors.newFixedThreadPool(sSizePoolGenerators);
    }
    return sExecutor;
  }
}
