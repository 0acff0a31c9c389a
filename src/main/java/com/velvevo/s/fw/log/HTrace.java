package com.velvevo.s.fw.log;

/**
 * <p>Point de trace enregistré auprès de HTraceMgr.</p>
 *
 * <p>Une trace est active si elle est activée statiquement (fichier d'initialisation, page d'administration des traces
 * ou valeur par défaut à l'enregistrement) et, en mode sélectif par thread, si le thread courant est lui-même tracé.
 * Les messages d'une trace inactive ne sont pas publiés.</p>
 *
 * <pre>
 * public static HTrace sTrace = HTraceMgr.hRegister(MaClasse.class.getName(), "Trace les ...");
 * ...
 * if (sTrace.hIsActive()) sTrace.hPublishDebug("...");
 * </pre>
 */
public class HTrace implements Comparable {

  /** Code de la trace. */
  protected String fCode = null;
  /** Libellé de la trace. */
  protected String fDisplayName = null;
  /** Activation statique, modifiée par HTraceMgr.hSetStaticActiveTrace. */
  protected volatile boolean fStaticActive = false;

  /**
   * Construction d'une trace ; passer par HTraceMgr.hRegister pour qu'elle soit gérée.
   * @param pCode Le code de la trace.
   * @param pDisplayName Le libellé de la trace.
   * @param pStaticActive L'activation statique de départ.
   */
  public HTrace(String pCode, String pDisplayName, boolean pStaticActive) {
    fCode = pCode;
    fDisplayName = pDisplayName;
    // The initial value is chosen by HTraceMgr.hRegister: a pending state if one exists, otherwise
    // the default.
    fStaticActive = pStaticActive;
  }

  /** Retourne le code de la trace. */
  public String hGetCode() {
    return fCode;
  }

  /** Retourne le libellé de la trace (le code à défaut). */
  public String hGetDisplayName() {
    // If no display name was given, the code is shown instead.
    return fDisplayName != null ? fDisplayName : fCode;
  }

  /** Retourne l'activation statique de la trace, sans tenir compte du mode sélectif par thread. */
  public boolean hGetStaticActive() {
    return fStaticActive;
  }

  /**
   * Indique si la trace doit être publiée dans le thread courant.
   * @return Vrai si la trace est activée et, en mode sélectif, si le thread courant est tracé.
   */
  public boolean hIsActive() {
    // The static flag is checked first, so an inactive trace never reads the thread-local. Outside
    // selective mode every thread publishes. In selective mode, a thread never marked counts as
    // not traced. fStaticActive is volatile because HTraceMgr writes it under its lock while this
    // reads it without one.
    return fStaticActive && (!HTraceMgr.hGetThreadSelectiveMode() || HTraceMgr.hIsThreadActiveTrace());
  }

  /** Publie un message de debug si la trace est active. */
  public void hPublishDebug(String pText) {
    xPublish(pText, "Debug");
  }

  /** Idem hIsActive(), sous le nom de TracePoint. */
  public boolean isEnabled() {
    // This alias of hIsActive() keeps the TracePoint method names working.
    return hIsActive();
  }

  /** Idem hPublishDebug(String), sous le nom de TracePoint. */
  public void publishDebug(String pText) {
    hPublishDebug(pText);
  }

  /** Publie un avertissement si la trace est active. */
  public void hPublishWarning(String pText) {
    xPublish(pText, "Warning");
  }

  /** Publie une erreur si la trace est active. */
  public void hPublishError(String pText) {
    xPublish(pText, "Error");
  }

  /** Les traces se trient par code. */
  public int compareTo(Object pOther) {
    // Both codes must be non-null, and pOther must be an HTrace.
    return fCode.compareTo(((HTrace) pOther).fCode);
  }

  public String toString() {
    return fCode;
  }

  /** Publie le texte préfixé du code de la trace, avec le type donné. */
  protected void xPublish(String pText, String pType) {
    // Activity is tested again here, so publishing is always guarded. Callers still test
    // hIsActive() first to avoid building the text at all.
    if (hIsActive()) {
      HLogMgr.hPublishTrace("[" + fCode + "] " + pText, pType);
    }
  }
}
