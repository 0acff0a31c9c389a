package eu.velvevo.core.service.antivirusEngine;

/**
 * Le contrôle antivirus a détecté un contenu infecté.
 */
public class AntivirusCheckException extends Exception {

  /**
   * This is a fixed value; changing it makes earlier serialized forms unreadable.
   */
  private static final long serialVersionUID = 1L;

  public AntivirusCheckException(String pMessage) {
    super(pMessage);
  }
}
