package eu.velvevo.core.executor;

/**
 * Exécuteur de travaux ({@link IJob}) en tâche de fond.
 */
public interface IExecutor {

  /** Options d'exécution d'un travail, données par sa définition. */
  public static class ExecOptions {

    /** Délai avant l'exécution, en millisecondes (0 : dès que possible). */
    protected long fDelayMs = 0;

    /**
     * In milliseconds; 0, the default, runs the job as soon as possible.
     */
    public long getDelayMs() {
      return fDelayMs;
    }

    public void setDelayMs(long pDelayMs) {
      fDelayMs = pDelayMs;
    }
  }

  /** Lance le travail en tâche de fond selon ses options (null : sans délai). */
  public void executeJob(IJob pJob, ExecOptions pOptions);
}
