package eu.velvevo.core.service.executor;

import eu.velvevo.core.executor.IDelayedExecutor;
import eu.velvevo.core.service.IService;

/**
 * Service d'exécution en tâche de fond de l'univers (code "executor").
 */
public interface ISvcExecutor extends IService {

  /** Exécuteur des traitements différés ou périodiques. */
  public IDelayedExecutor getDelayedExecutor();
}
