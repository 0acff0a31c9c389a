package com.velvevo.s.fw.pooljdbc;

import java.sql.Connection;

/**
 * Pool de connexions JDBC : une connexion obtenue par hGetConnection est rendue par
 * hReleaseConnection. Le pool est paramétré (&lt;param key value/&gt; du fichier
 * d'initialisation) par wSetProperty avant la première connexion.
 */
public interface IHPoolConnectionJdbc {

  /**
   * Each connection obtained here must go back through hReleaseConnection on the same pool.
   */
  public Connection hGetConnection() throws Exception;

  /** Rend la connexion au pool ; null est ignoré. */
  public void hReleaseConnection(Connection pConnection);

  /**
   * HPoolOracleOci reads its properties only when it creates its OCI pool. Values set after the
   * first connection have no effect there.
   */
  public void wSetProperty(String pKey, String pValue) throws Exception;

  /** Ferme le pool : plus aucune connexion ne peut être obtenue. */
  public void wClosePool() throws Exception;
}
