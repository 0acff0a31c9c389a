package eu.velvevo.fw.log;

/**
 * <p>Chronomètre de portions de code : chaque couple begin() / end() enregistre un passage.</p>
 *
 * <pre>
 * Chrono vChrono = sTrace.isEnabled() ? new Chrono().begin() : null;
 * ...
 * if (vChrono != null) sTrace.publishDebug("Durée : " + vChrono.end().computeResults());
 * </pre>
 */
public class Chrono {

  /** Début du passage en cours (0 si aucun). */
  protected long fBeginTime = 0;
  /** Nombre de passages. */
  protected int fNbPassages = 0;
  /** Durées cumulée, min et max des passages (ms). */
  protected long fTotal = 0;
  /**
   * Starts at the maximum so that the first passage always sets it.
   */
  protected long fMin = Long.MAX_VALUE;
  protected long fMax = 0;
  /** Nombre de end() sans begin(). */
  protected int fNbErrors = 0;

  /** Démarre un passage. */
  public Chrono begin() {
    fBeginTime = System.currentTimeMillis();
    return this;
  }

  /** Termine le passage en cours et l'enregistre ; un end() sans begin() est compté en erreur. */
  public Chrono end() {
    // 0 marks that no passage is under way; calling begin() twice just restarts the current
    // passage.
    if (fBeginTime != 0) {
      long vDuration = System.currentTimeMillis() - fBeginTime;
      fNbPassages++;
      fTotal += vDuration;
      if (vDuration < fMin) fMin = vDuration;
      if (vDuration > fMax) fMax = vDuration;
      fBeginTime = 0;
    } else {
      fNbErrors++;
    }
    return this;
  }

  /** Retourne le bilan des passages : nombre, total, min, moyenne, max (ms) et erreurs. */
  public String computeResults() {
    // With no passage there is nothing to divide by, and fMin still holds its initial maximum.
    if (fNbPassages == 0) return "0 passage" + (fNbErrors > 0 ? ", " + fNbErrors + " erreur(s)" : "");
    // The average is an integer division, e.g. 10 ms over 3 passages gives 3 ms.
    return fNbPassages + " passage(s), total " + fTotal + " ms, min " + fMin + " ms, moyenne " + (fTotal / fNbPassages) + " ms, max " + fMax + " ms" + (fNbErrors > 0 ? ", " + fNbErrors + " erreur(s)" : "");
  }
}
