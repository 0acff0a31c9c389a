package com.velvevo.src.feature.tasks;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.Iterator;

/**
 * Source qui tient des tâches : elle les compte et les parcourt.
 */
public interface ISrcTaskHandler {

  /**
   * Key for getAspect. It is declared able to instantiate source nodes, so
   * SrcContentRestrictRights never hands it out.
   */
  public static final ISrcAspectDef<ISrcTaskHandler> TYPE = new SrcAspectDef<ISrcTaskHandler>(ISrcTaskHandler.class).readMeta().instantiateSrcNode();

  /**
   * @return le nombre de tâches retenues par les options.
   */
  public int countTasks(Object... pOptions) throws Exception;

  /**
   * @return les tâches retenues par les options.
   */
  public Iterator<ISrcTask> scanTasks(Object... pOptions) throws Exception;
}
