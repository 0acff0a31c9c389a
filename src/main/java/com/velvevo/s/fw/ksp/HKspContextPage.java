package com.velvevo.s.fw.ksp;

/**
 * <p>
 * Contexte d'éxécution d'une page Ksp.
 * </p>
 *
 */
public final class HKspContextPage {
  

  private WKspContextUserVars fUserVars = null;
  private IWKspOutput fOut = null;
  
  /**
   * @return sortie sur laquelle la page est écrite.
   */
  public final IWKspOutput hGetOutput() {
    // Null until hSetOutput has been called.
    return fOut;
  }
  
  /**
   * Espace nommé pour les variables utilisées par l'utilisateur.
   * @return
   */
  public final WKspContextUserVars hGetUserVars() {
    // Created on first access, so this never returns null.
    if (fUserVars == null) fUserVars = new WKspContextUserVars();
    return fUserVars;
  }
  
  public final void hSetOutput(IWKspOutput aOut) {
    fOut = aOut;
  }


}
