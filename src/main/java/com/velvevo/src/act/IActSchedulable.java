package com.velvevo.src.act;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Acte planifiable : le planificateur l'exécute à sa date.
 */
public interface IActSchedulable {

  /**
   * Reads meta and writes properties, so rightsToCheck gives 1 | 4 = 5 (read and write).
   */
  public static final ISrcAspectDef<IActSchedulable> TYPE = new SrcAspectDef<IActSchedulable>(IActSchedulable.class).readMeta().writeProperties();

  /**
   * @return la date (ms) planifiée, 0 si aucune.
   */
  public long getScheduledDt() throws Exception;

  /**
   * Fixe la date planifiée.
   * 
   * @param pDt la date (ms), 0 pour aucune.
   * @param pAddToScheduler vrai pour confier l'acte au planificateur à cette date.
   */
  public void setScheduled(long pDt, boolean pAddToScheduler) throws Exception;
}
