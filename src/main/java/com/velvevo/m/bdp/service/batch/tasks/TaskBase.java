package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.HSDialogBatch;
import com.velvevo.m.bdp.service.batch.ITask;
import com.velvevo.m.bdp.service.batch.WServiceBatch;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

/**
 * Base des tâches du service batch : définition, dialogue de lancement, id, statut et instant de
 * fin ; la tâche est aussi le handler SAX de ses éléments fils.
 */
public abstract class TaskBase extends FragmentSaxHandlerBase implements ITask {

  protected String fId = null;

  protected WServiceBatch.TaskDef fTaskDef = null;

  /** Dialogue qui a lancé la tâche. */
  protected HSDialogBatch fDialog = null;

  /**
   * Volatile, so status and end time written by the running task are seen by threads reading them.
   */
  protected volatile ITask.StatusTask fStatus = ITask.StatusTask.NotStarted;

  protected volatile long fEndTime = 0;

  public void setId(String pTaskId) {
    fId = pTaskId;
  }

  public String getId() {
    return fId;
  }

  public ITask.StatusTask getStatus() {
    return fStatus;
  }

  public long getEndTime() {
    return fEndTime;
  }

  /** Pose le statut ; Finished et Failed datent la fin de la tâche. */
  protected void xSetStatus(ITask.StatusTask pStatus) {
    // The end time is written before the status. A reader that sees Finished or Failed therefore
    // also sees its end time.
    if (pStatus == ITask.StatusTask.Finished || pStatus == ITask.StatusTask.Failed) fEndTime = System.currentTimeMillis();
    fStatus = pStatus;
  }
}
