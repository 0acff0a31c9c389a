package com.velvevo.src.feature.lifecycle;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

/**
 * Cycle de vie des sources ({@link ILifeCycleAspect}) et champs qui le décrivent.
 */
public class SrcFeatureLifeCycle {

  /** État courant. */
  public static final String DATAKEY_LCSTATE = FieldsCollectorBuilder.declareDataKey("lcSt");

  /** Compte qui a donné l'état courant. */
  public static final String DATAKEY_LCBY = FieldsCollectorBuilder.declareDataKey("lcBy");

  /** Date (ms) de l'état courant. */
  public static final String DATAKEY_LCDT = FieldsCollectorBuilder.declareDataKey("lcDt");

  /** Vrai si une transition est en cours. */
  public static final String DATAKEY_LCTRANSITIONPENDING = FieldsCollectorBuilder.declareDataKey("lcTrPending");

  /**
   * @return l'état courant de la source, null si elle n'a pas de cycle de vie.
   */
  public static String getLcState(ISrcContent pSrc) throws Exception {
    // Null here means the source has no life cycle aspect. The aspect itself may also return null
    // or an empty state when none was given, so null alone does not tell the two apart.
    ILifeCycleAspect vAspect = pSrc.getAspect(ILifeCycleAspect.TYPE);
    return vAspect != null ? vAspect.getLcState() : null;
  }
}
