package eu.velvevo.core.service.batch;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

/**
 * Tâche d'un batch, déclarée par un élément du document xml du batch ; ses éléments fils (paramètres,
 * sous-tâches) sont lus par le handler que rend {@link #initTask(SvcBatch.TaskDef, SvcBatchDialog, Attributes)}.
 */
public interface IBatchTask extends Runnable, IBatchStatus {

  /** Un statut Finished ou Failed termine la tâche ; les autres font répondre 202 avec son id. */
  public static enum StatusTask {
    /**
     * SequenceTask writes name() as the xml status attribute, so renaming a constant changes the
     * status document.
     */
    NotStarted, Pending, Finished, Failed
  }

  /**
   * Initialise la tâche depuis les attributs de son élément.
   * @return le handler qui lira les éléments fils, ou null.
   */
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) throws Exception;

  /** Contexte (variables) dans lequel la tâche s'exécute. */
  public BatchContext getContext();

  public void setContext(BatchContext pContext);

  /**
   * Only background tasks get an id. It is set under the registry lock, before the task is
   * submitted.
   */
  public void setId(String pTaskId);

  public String getId();

  /** Vrai si la tâche doit s'exécuter dans le thread de l'appelant (elle n'a alors pas d'id). */
  public boolean isSynchPrefered();

  /** Instant de fin de la tâche, 0 tant qu'elle n'est pas finie. */
  public long getEndTime();
}
