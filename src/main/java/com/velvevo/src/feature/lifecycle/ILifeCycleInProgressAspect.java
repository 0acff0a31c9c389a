package com.velvevo.src.feature.lifecycle;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Source qui signale qu'une transition de cycle de vie est en cours sur elle (entre son début et
 * sa fin).
 */
public interface ILifeCycleInProgressAspect {

  public static final ISrcAspectDef<ILifeCycleInProgressAspect> TYPE = new SrcAspectDef<ILifeCycleInProgressAspect>(ILifeCycleInProgressAspect.class).readMeta()
      .writeProperties();

  /**
   * Meant to be paired with endTransition; isTransitionInProgress reports the state between the
   * two calls.
   */
  public void startTransition() throws Exception;

  public void endTransition() throws Exception;

  public boolean isTransitionInProgress() throws Exception;
}
