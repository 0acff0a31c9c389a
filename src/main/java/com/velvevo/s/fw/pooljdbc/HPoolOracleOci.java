package com.velvevo.s.fw.pooljdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * Pool de connexions Oracle par le client OCI (pool de connexions OCI du driver Oracle, qui
 * demande les bibliothèques natives du client Oracle à l'exécution).
 * 
 * <p>Propriétés (wSetProperty) : url (ex : jdbc:oracle:oci:@base), user, password ; les autres
 * clés sont passées telles quelles à la configuration du pool OCI (connpool_min_limit,
 * connpool_max_limit, connpool_increment, ...). Le pool OCI est créé à la première connexion.
 * 
 * <p>Un pool construit sur un pool parent (HPoolOracleOci(parent, user, password)) partage le pool
 * OCI du parent et y ouvre ses connexions sous son propre compte.
 */
public class HPoolOracleOci implements IHPoolConnectionJdbc {

  public static final String PROP_URL = "url";
  public static final String PROP_USER = "user";
  public static final String PROP_PASSWORD = "password";

  /**
   * Holds url, user and password, plus any OCI pool setting passed through. A child pool holds
   * only user and password.
   */
  protected Properties fProperties = new Properties();

  protected HPoolOracleOci fParent = null;

  protected OracleOCIConnectionPool fOciPool = null;

  protected boolean fClosed = false;

  public HPoolOracleOci() {
  }

  /**
   * Pool d'un autre compte sur le pool OCI de pParent.
   */
  public HPoolOracleOci(HPoolOracleOci pParent, String pUser, String pPassword) {
    // The child has no url and never creates an OCI pool of its own. Closing the child leaves the
    // parent's pool open, and closing the parent makes the child fail.
    fParent = pParent;
    fProperties.setProperty(PROP_USER, pUser);
    fProperties.setProperty(PROP_PASSWORD, pPassword);
  }

  public Connection hGetConnection() throws Exception {
    // Fast check without the lock. xGetOciPool checks fClosed again under the lock.
    if (fClosed) throw new SQLException("Le pool de connexions Oracle est fermé.");
    // Opens the connection under the child's account on the parent's OCI pool. The parent's pool
    // is created here if this is the first call.
    if (fParent != null) return fParent.xGetOciPool().getConnection(fProperties.getProperty(PROP_USER), fProperties.getProperty(PROP_PASSWORD));
    return xGetOciPool().getConnection();
  }

  /**
   * La fermeture d'une connexion logique du pool OCI la rend au pool.
   */
  public void hReleaseConnection(Connection pConnection) {
    if (pConnection == null) return;
    try {
      // On a logical OCI connection, close hands it back to the pool instead of ending the
      // physical session.
      pConnection.close();
    } catch (SQLException e) {
      // Connexion déjà fermée ou perdue : le pool OCI la retire lui-même.
    }
  }

  public void wSetProperty(String pKey, String pValue) throws Exception {
    // A null value removes the key, so it is not passed on to the OCI configuration.
    if (pValue == null) fProperties.remove(pKey);
    else fProperties.setProperty(pKey, pValue);
  }

  public synchronized void wClosePool() throws Exception {
    // Set first so that every later hGetConnection fails, even if close throws.
    fClosed = true;
    if (fOciPool != null) {
      OracleOCIConnectionPool vOciPool = fOciPool;
      // Cleared before close, so a pool whose close fails is never handed out again.
      fOciPool = null;
      vOciPool.close();
    }
  }

  /**
   * Le pool OCI, créé au premier appel avec les propriétés reçues.
   */
  protected synchronized OracleOCIConnectionPool xGetOciPool() throws SQLException {
    if (fClosed) throw new SQLException("Le pool de connexions Oracle est fermé.");
    if (fOciPool == null) {
      Properties vConfig = new Properties();
      // Works on a copy, so fProperties keeps url, user and password for later reads.
      vConfig.putAll(fProperties);
      // These three go to the OCI pool as constructor arguments. Only pool settings such as
      // connpool_max_limit are left in vConfig.
      vConfig.remove(PROP_URL);
      vConfig.remove(PROP_USER);
      vConfig.remove(PROP_PASSWORD);
      fOciPool = new OracleOCIConnectionPool(fProperties.getProperty(PROP_USER), fProperties.getProperty(PROP_PASSWORD), fProperties.getProperty(PROP_URL), vConfig);
    }
    return fOciPool;
  }
}
