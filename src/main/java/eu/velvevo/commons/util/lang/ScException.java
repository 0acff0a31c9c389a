package eu.velvevo.commons.util.lang;

/**
 * Exception (non controlee) des traitements de l'application.
 */
public class ScException extends RuntimeException {

  /**
   * Unchecked, so it can cross methods that declare no exceptions.
   */
  public ScException() {
    super();
  }

  public ScException(String pMessage) {
    super(pMessage);
  }
}
