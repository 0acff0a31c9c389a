package eu.velvevo.commons.log;

import eu.velvevo.fw.log.TraceMgr;

/**
 * Enregistrement des points de mesure de durées. Un point de mesure est actif quand le point de trace de même code
 * l'est (TraceMgr / HTraceMgr : balise trace du fichier d'initialisation, administration des traces).
 */
public abstract class ChronoMgr {

  /**
   * Enregistre un point de mesure, inactif par défaut.
   * @param pCode Le code du point de mesure.
   */
  public static ChronoPoint register(String pCode) {
    // The trace point shares pCode, so enabling that trace turns this measurement on.
    return new ChronoPoint(TraceMgr.register(pCode, "Chrono " + pCode));
  }
}
