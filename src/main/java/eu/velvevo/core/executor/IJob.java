package eu.velvevo.core.executor;

/**
 * Travail confié à un {@link IExecutor}, créé par sa définition (SvcExecutor.JobDef) avec ses
 * paramètres.
 */
public interface IJob extends Runnable {
}
