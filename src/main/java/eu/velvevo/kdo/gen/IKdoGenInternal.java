package eu.velvevo.kdo.gen;

import eu.velvevo.gen.IGen;

/**
 * Générateur d'un site KDO, statique ou dynamique, tel que le voient les doers.
 */
public interface IKdoGenInternal extends IGen {

  /**
   * True for a generator that produces pages on demand instead of writing them into a destination.
   */
  public boolean isDynGen();

  /** Ce générateur s'il est statique, null sinon. */
  public IKdoStaticGen getAsStaticGen();

  /** Vrai si rien n'est écrit à l'uri destUri (lib ou skin mutualisés hors de la destination). */
  public boolean isDestUriSkipped(String destUri);

  /**
   * Logging helpers for doers; txt is completed with params, and the variants with an Exception
   * also take its cause.
   */
  public void logWarning(String txt, Object... params);

  public void logWarning(Exception e, String txt, Object... params);

  public void logError(String txt, Object... params);

  public void logError(Exception e, String txt, Object... params);

  public void logError(Exception e);
}
