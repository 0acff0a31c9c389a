package eu.velvevo.core.executor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Exécuteur de traitements différés ou périodiques.
 */
public interface IDelayedExecutor {

  /** Exécute le traitement une fois, après ce délai. */
  public ScheduledFuture<?> executeIn(Runnable pRunnable, long pDelay, TimeUnit pUnit);

  /**
   * Exécute le traitement après le délai initial, puis de nouveau après chaque fin d'exécution et ce
   * délai, jusqu'à l'annulation du ScheduledFuture retourné.
   */
  public ScheduledFuture<?> executeWithFixedDelay(long pInitialDelay, long pDelay, TimeUnit pUnit, Runnable pRunnable);
}
