package eu.velvevo.core.service.batch;

import com.velvevo.serializer.simple.IXmlWriter;

/**
 * Etat d'une tâche de batch ou d'un de ses résultats, tel qu'il est rendu dans le statut xml du
 * batch.
 */
public interface IBatchStatus {

  /**
   * Finished or Failed makes the dialog answer 200 with the xml status.
   */
  public IBatchTask.StatusTask getStatus();

  /** Ecrit l'état détaillé en xml. */
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception;
}
