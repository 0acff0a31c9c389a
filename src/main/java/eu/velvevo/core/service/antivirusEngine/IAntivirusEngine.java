package eu.velvevo.core.service.antivirusEngine;

import java.io.InputStream;

/**
 * Service de contrôle antivirus des contenus déposés.
 */
public interface IAntivirusEngine {

  /**
   * Contrôle le flux (lu jusqu'au bout, non fermé).
   * @throws AntivirusCheckException si le contenu est infecté ; une autre exception si le contrôle
   *         n'a pas pu être fait.
   */
  public void check(InputStream pStream) throws Exception;
}
