package eu.velvevo.commons.security;

/**
 * Action refusée à l'utilisateur courant faute de permission.
 */
public class ScSecurityError extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so permission checks can throw it through methods that declare no exceptions.
   */
  public ScSecurityError(String pMessage) {
    super(pMessage);
  }
}
