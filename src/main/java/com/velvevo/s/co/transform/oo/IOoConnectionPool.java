package com.velvevo.s.co.transform.oo;

/**
 * Pool des connexions à la suite bureautique partagées par les transformations.
 */
public interface IOoConnectionPool {

  /** Ajoute une connexion configurée au pool. */
  void addConnectionToPool(IOoConnection pConnection);

  /** Nouvelle connexion par défaut, créée quand le pool n'en a aucune. */
  IOoConnection createConnection();

}
