package com.velvevo.s.fw.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Gestionnaire des traces (HTrace), identifiées par leur code.</p>
 *
 * <p>Activation statique : hSetStaticActiveTrace(code, actif), appelé par le fichier d'initialisation (balise trace)
 * ou la page d'administration des traces. Elle peut précéder l'enregistrement de la trace : elle est alors appliquée
 * à l'enregistrement, à la place de la valeur par défaut.</p>
 *
 * <p>Mode sélectif par thread : si hSetThreadSelectiveMode(true), une trace active statiquement n'est publiée que
 * dans les threads marqués par hSetThreadActiveTrace(true) (par exemple les requêtes d'une session tracée).</p>
 */
public abstract class HTraceMgr {

  /** Les traces enregistrées, par code. */
  private static Map sTraces = new HashMap();
  /** Les activations statiques demandées pour des codes pas encore enregistrés. */
  private static Map sPendingStates = new HashMap();
  /** Mode sélectif par thread. */
  private static volatile boolean sThreadSelectiveMode = false;
  /** Activation de la trace pour le thread courant (mode sélectif). */
  private static ThreadLocal sThreadActive = new ThreadLocal();

  /**
   * Enregistre (ou retrouve) une trace, inactive par défaut.
   * @param pCode Le code de la trace.
   */
  public static HTrace hRegister(String pCode) {
    return hRegister(pCode, null, false);
  }

  /**
   * Enregistre (ou retrouve) une trace, inactive par défaut.
   * @param pCode Le code de la trace.
   * @param pDisplayName Le libellé de la trace.
   */
  public static HTrace hRegister(String pCode, String pDisplayName) {
    return hRegister(pCode, pDisplayName, false);
  }

  /**
   * Enregistre (ou retrouve) une trace.
   * @param pCode Le code de la trace.
   * @param pDisplayName Le libellé de la trace.
   * @param pDefaultActive L'activation statique par défaut, si aucune n'a été demandée pour ce code.
   */
  public static synchronized HTrace hRegister(String pCode, String pDisplayName, boolean pDefaultActive) {
    // Registering an existing code returns the same instance. Its activation is left as is, so
    // pDefaultActive is ignored; only a missing display name is filled in.
    HTrace vTrace = (HTrace) sTraces.get(pCode);
    if (vTrace == null) {
      // A pending state is consumed and overrides pDefaultActive. For example, if the init file
      // enables a code before its class loads, the trace is registered active even with a false
      // default.
      Boolean vPending = (Boolean) sPendingStates.remove(pCode);
      vTrace = new HTrace(pCode, pDisplayName, vPending != null ? vPending.booleanValue() : pDefaultActive);
      sTraces.put(pCode, vTrace);
    } else if (vTrace.fDisplayName == null) {
      vTrace.fDisplayName = pDisplayName;
    }
    return vTrace;
  }

  /**
   * Active ou désactive statiquement une trace.
   * @param pCode Le code de la trace (enregistrée ou non).
   * @param pActive L'activation.
   */
  public static synchronized void hSetStaticActiveTrace(String pCode, boolean pActive) {
    // This shares the lock with hRegister, so a state cannot go into sPendingStates after the
    // trace was created and be lost.
    HTrace vTrace = (HTrace) sTraces.get(pCode);
    if (vTrace != null) {
      vTrace.fStaticActive = pActive;
    } else {
      // For one code, the last request wins. Codes that are never registered keep their entry.
      sPendingStates.put(pCode, Boolean.valueOf(pActive));
    }
  }

  /** Retourne une copie de la liste des traces enregistrées. */
  public static synchronized List hGetTraces() {
    // The copy is taken under the lock, so callers can iterate it while other threads register.
    // Its order is the map's, not sorted; HTrace sorts by code.
    return new ArrayList(sTraces.values());
  }

  /** Indique si le mode sélectif par thread est actif. */
  public static boolean hGetThreadSelectiveMode() {
    return sThreadSelectiveMode;
  }

  /** Active ou désactive le mode sélectif par thread. */
  public static void hSetThreadSelectiveMode(boolean pSelective) {
    // This is not synchronized; sThreadSelectiveMode is volatile, so other threads see the change.
    sThreadSelectiveMode = pSelective;
  }

  /** Indique si le thread courant est tracé (mode sélectif). */
  public static boolean hIsThreadActiveTrace() {
    // A thread never marked holds null and counts as not traced.
    return Boolean.TRUE.equals(sThreadActive.get());
  }

  /** Marque le thread courant comme tracé ou non (mode sélectif). */
  public static void hSetThreadActiveTrace(boolean pActive) {
    // The mark stays on this thread until set again, so a reused thread keeps it for its next task
    // unless reset.
    sThreadActive.set(Boolean.valueOf(pActive));
  }
}
