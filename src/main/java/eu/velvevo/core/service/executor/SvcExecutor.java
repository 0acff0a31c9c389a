package eu.velvevo.core.service.executor;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.core.executor.IDelayedExecutor;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.fw.log.LogMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Service d'exécution en tâche de fond : un pool de threads, démarré avec le service et arrêté avec
 * lui, qui exécute les traitements différés ou périodiques et les travaux déclarés (voir
 * {@link SvcExecutorLoader}). Chaque traitement s'exécute pour l'utilisateur qui l'a confié.
 */
public class SvcExecutor extends SvcBase implements ISvcExecutor, IExecutor, IDelayedExecutor {

  /** Définition d'un travail : sa classe (un {@link IJob} construit sur ses paramètres) et ses options. */
  public static class JobDef {

    /**
     * Key of the definition in the service's job map.
     */
    protected String fId;

    protected String fClassName;

    protected IExecutor.ExecOptions fExecOptions = new IExecutor.ExecOptions();

    public JobDef(String pId, String pClassName) {
      fId = pId;
      fClassName = pClassName;
    }

    public String getId() {
      return fId;
    }

    public IExecutor.ExecOptions getExecOptions() {
      return fExecOptions;
    }

    /** Nouveau travail, construit avec ses paramètres (une chaîne json). */
    public IJob newJob(String pParams) throws Exception {
      Class<?> vClass = ClassLoading.forName(fClassName);
      // The class must have a public constructor taking one String; otherwise this throws
      // NoSuchMethodException.
      return (IJob) vClass.getConstructor(String.class).newInstance(pParams);
    }
  }

  /**
   * Core size of the scheduled pool, fixed once startSvc has built it; later changes need a
   * restart.
   */
  protected int fPoolSize = 2;

  /**
   * Keyed by job id; a later definition with the same id replaces the earlier one.
   */
  protected Map<String, JobDef> fJobDefs = new HashMap<String, JobDef>();

  /**
   * Null before start and after stop; xPool turns null into a clear error.
   */
  protected volatile ScheduledExecutorService fPool = null;

  public void setPoolSize(int pPoolSize) {
    fPoolSize = pPoolSize;
  }

  public void addJobDef(JobDef pJobDef) {
    fJobDefs.put(pJobDef.getId(), pJobDef);
  }

  /** Définition du travail de cet identifiant, null si le service ne le déclare pas. */
  public JobDef getJobDef(String pId) {
    return fJobDefs.get(pId);
  }

  public IExecutor getExecutor() {
    return this;
  }

  @Override
  public IDelayedExecutor getDelayedExecutor() {
    return this;
  }

  @Override
  public void startSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
    ScheduledThreadPoolExecutor vPool = new ScheduledThreadPoolExecutor(fPoolSize, (pRunnable) -> {
      Thread vThread = new Thread(pRunnable, "executor-" + getUniverse().getUniverseCode() + "-" + fCode);
      // Daemon threads, so pending tasks never keep the JVM alive.
      vThread.setDaemon(true);
      return vThread;
    });
    // Cancelled tasks leave the queue at once instead of waiting for their delay.
    vPool.setRemoveOnCancelPolicy(true);
    fPool = vPool;
  }

  /** Les traitements en attente sont abandonnés. */
  @Override
  public void stopSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
    // Cleared before shutdown so that new submissions fail in xPool rather than reaching a pool
    // that is shutting down.
    ScheduledExecutorService vPool = fPool;
    fPool = null;
    if (vPool != null) vPool.shutdownNow();
  }

  @Override
  public void executeJob(IJob pJob, IExecutor.ExecOptions pOptions) {
    // Null options run the job at once; only the delay of the options is used here.
    executeIn(pJob, pOptions != null ? pOptions.getDelayMs() : 0, TimeUnit.MILLISECONDS);
  }

  @Override
  public ScheduledFuture<?> executeIn(Runnable pRunnable, long pDelay, TimeUnit pUnit) {
    return xPool().schedule(xWrap(pRunnable), pDelay, pUnit);
  }

  @Override
  public ScheduledFuture<?> executeWithFixedDelay(long pInitialDelay, long pDelay, TimeUnit pUnit, Runnable pRunnable) {
    return xPool().scheduleWithFixedDelay(xWrap(pRunnable), pInitialDelay, pDelay, pUnit);
  }

  protected ScheduledExecutorService xPool() {
    ScheduledExecutorService vPool = fPool;
    if (vPool == null) throw LogMgr.newException("Le service d'exécution '%s' n'est pas démarré.", fCode);
    return vPool;
  }

  /**
   * Le traitement s'exécute pour l'utilisateur du thread qui l'a confié ; une erreur est publiée
   * (un traitement périodique n'est donc pas arrêté par l'échec d'une exécution).
   */
  protected Runnable xWrap(Runnable pRunnable) {
    // The user is read now, on the submitting thread, not when the task runs.
    Runnable vInSession = getUniverse().wrapThreadSession(pRunnable, com.velvevo.m.co.user.ThreadUser.getUser());
    return () -> {
      try {
        vInSession.run();
      } catch (Throwable e) {
        LogMgr.publishException(e, "Echec d'un traitement du service d'exécution '%s'.", fCode);
      }
    };
  }
}
