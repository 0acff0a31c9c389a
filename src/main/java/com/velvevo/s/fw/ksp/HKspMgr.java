package com.velvevo.s.fw.ksp;

import java.util.Hashtable;

/**
 * <p>
 * Gestionnaire des kSp. Stocke toutes les instances de Ksp dans une table de hashage dont la clé est le code du Ksp.
 * </p>
 *
 */
public final class HKspMgr {
  private static Hashtable fListKsp = new Hashtable();
  
  /**
   * Retourne la Ksp correspond au code aCode.<br>Crée (et rajoute) à la liste des Ksp le Ksp si il n'existe pas.
   * 
   * @param aCode - Code du Ksp désiré
   * @return Le Ksp corespondant
   */
  public final static synchronized HKsp hGetKsp(String aCode) {
    // Synchronized so that two callers asking for the same new code get the same instance.
    HKsp sKsp = null;
    sKsp = (HKsp) fListKsp.get(aCode);
    if (sKsp == null) {
      sKsp = new HKsp(aCode);
      fListKsp.put(aCode,sKsp);
    }
    return sKsp;
  }
  
  /**
   * Supprime le ksp de code aCode.
   * 
   * @param aCode
   */
  public final void hRemoveKsp(String aCode)
  {
    // Only drops the entry. The next hGetKsp with this code creates a fresh, empty HKsp.
    fListKsp.remove(aCode);
  }
}
