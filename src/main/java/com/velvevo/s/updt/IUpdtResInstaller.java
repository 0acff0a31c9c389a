package com.velvevo.s.updt;

/**
 * Installation en cours d'une ressource.
 */
public interface IUpdtResInstaller {

  public IUpdtRes getRes();

  /**
   * La phase en cours de l'installation.
   */
  public short getCurrentPhase();

  /**
   * Avancement de la phase en cours, entre 0 et 1.
   */
  public float evalRealeasedPhase();

  /**
   * Avancement de toute l'installation, entre 0 et 1.
   */
  public float evalRealeased();
}
