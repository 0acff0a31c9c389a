package eu.velvevo.fw.util.lang;

/**
 * Exception non controlee qui transporte une exception controlee a travers une methode qui ne peut
 * pas la declarer (Iterator.hasNext, Runnable.run...). La cause est l'exception d'origine.
 */
public class TunneledException extends RuntimeException {

  public TunneledException(Throwable pCause) {
    super(pCause);
  }

  /**
   * Rend une exception a lancer par "throw TunneledException.wrap(e)". Une RuntimeException est
   * rendue telle quelle et une Error est relancee telle quelle, sans enveloppe. Toute autre
   * exception est enveloppee dans une TunneledException.
   */
  public static RuntimeException wrap(Throwable pException) {
    // Returned unwrapped, so callers catching a specific runtime type still see it.
    if (pException instanceof RuntimeException) {
      return (RuntimeException) pException;
    }
    if (pException instanceof Error) {
      // An Error is thrown from here, so the caller's own throw is never reached for it.
      throw (Error) pException;
    }
    return new TunneledException(pException);
  }
}
