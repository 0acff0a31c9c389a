package com.velvevo.s.co.transform.oo;

import com.sun.star.frame.XComponentLoader;

/**
 * Une connexion UNO à un processus de la suite bureautique, tenue par un pool.
 */
public interface IOoConnection {

  /** Vérifie que le processus répond ; reconnecte ou lève une exception sinon. */
  void checkConnection() throws Exception;

  /**
   * Loader used to open documents in the connected process.
   */
  XComponentLoader getComponentLoader() throws Exception;

  /** Crée un service UNO par son nom (ex : com.sun.star.frame.DispatchHelper). */
  Object createService(String pNomService) throws Exception;

}
