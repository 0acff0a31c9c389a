package eu.velvevo.commons.log;

import eu.velvevo.fw.log.TracePoint;

/**
 * <p>Point de mesure de durées, obtenu par ChronoMgr.register. Il ne mesure que s'il est actif ; son activation est
 * celle du point de trace de même code (voir TraceMgr).</p>
 *
 * <pre>
 * long vTime = sChrono.begin();
 * try { ... } finally { long vDuration = sChrono.end(vTime); }
 * </pre>
 */
public class ChronoPoint {

  /** Le point de trace qui porte l'activation. */
  protected TracePoint fTrace;
  /** Nombre de passages mesurés. */
  protected long fNbPassages = 0;
  /** Durées cumulée, min et max (ms). */
  protected long fTotal = 0;
  /**
   * Starts at Long.MAX_VALUE so the first duration becomes the minimum. computeResult reports 0
   * until a passage is recorded.
   */
  protected long fMin = Long.MAX_VALUE;
  protected long fMax = 0;

  public ChronoPoint(TracePoint pTrace) {
    fTrace = pTrace;
  }

  /** Indique si le point de mesure est actif. */
  public boolean isEnabled() {
    return fTrace.isEnabled();
  }

  /**
   * Début d'une mesure.
   * @return L'heure de début, à rendre à end(long) ; 0 si le point n'est pas actif.
   */
  public long begin() {
    // 0 marks an unstarted measure, which end() does not record.
    return isEnabled() ? System.currentTimeMillis() : 0;
  }

  /**
   * Fin d'une mesure, qui est enregistrée.
   * @param pBeginTime La valeur retournée par begin().
   * @return La durée (ms) ; 0 si la mesure n'a pas été commencée.
   */
  public long end(long pBeginTime) {
    // Tests pBeginTime, not isEnabled(), so a measure begun while active is still recorded if the
    // point is disabled meanwhile.
    if (pBeginTime == 0) return 0;
    long vDuration = System.currentTimeMillis() - pBeginTime;
    // Only the statistics update is locked; the duration is taken outside the lock.
    synchronized (this) {
      fNbPassages++;
      fTotal += vDuration;
      if (vDuration < fMin) fMin = vDuration;
      if (vDuration > fMax) fMax = vDuration;
    }
    return vDuration;
  }

  /** Retourne le bilan des mesures enregistrées jusqu'ici. */
  public synchronized ChronoResult computeResult() {
    return new ChronoResult(fNbPassages, fTotal, fNbPassages > 0 ? fMin : 0, fMax);
  }

  /** Bilan des mesures d'un point. */
  public static class ChronoResult {
    public final long fNbPassages;
    public final long fTotal;
    public final long fMin;
    public final long fMax;

    public ChronoResult(long pNbPassages, long pTotal, long pMin, long pMax) {
      fNbPassages = pNbPassages;
      fTotal = pTotal;
      fMin = pMin;
      fMax = pMax;
    }

    /** Présente une durée au regard du bilan : "12 ms (moyenne 10 ms, min 2 ms, max 30 ms, 15 passages)". */
    public String formatDuration(long pDuration) {
      // Integer division rounds the average down: 31 ms over 3 passages gives 10 ms.
      return pDuration + " ms (moyenne " + (fNbPassages > 0 ? fTotal / fNbPassages : 0) + " ms, min " + fMin + " ms, max " + fMax + " ms, " + fNbPassages + " passages)";
    }
  }
}
