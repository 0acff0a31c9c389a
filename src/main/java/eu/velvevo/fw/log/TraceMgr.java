package eu.velvevo.fw.log;

import com.velvevo.s.fw.log.HTraceMgr;

/**
 * Enregistrement des points de trace. Chaque point de trace est porté par la trace HTrace de même code, gérée par
 * HTraceMgr, qui en règle l'activation.
 */
public abstract class TraceMgr {

  /** Enregistre un point de trace, inactif par défaut. */
  public static TracePoint register(String pCode) {
    return register(pCode, null, false);
  }

  /** Enregistre un point de trace avec son libellé, inactif par défaut. */
  public static TracePoint register(String pCode, String pDisplayName) {
    return register(pCode, pDisplayName, false);
  }

  /**
   * Enregistre un point de trace.
   * @param pDefaultActive Activation par défaut, si le code n'a pas déjà été activé ou désactivé.
   */
  public static TracePoint register(String pCode, String pDisplayName, boolean pDefaultActive) {
    // A new TracePoint is built on every call, but points registered with the same code share one
    // activation through HTraceMgr.
    return new TracePoint(HTraceMgr.hRegister(pCode, pDisplayName, pDefaultActive));
  }
}
