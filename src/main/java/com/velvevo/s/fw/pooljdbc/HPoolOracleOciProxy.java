package com.velvevo.s.fw.pooljdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * Pool de connexions Oracle par proxy : les connexions sont des sessions proxy du compte user
 * ouvertes dans le pool OCI (HPoolOracleOci) déclaré sous le code codePoolProxy.
 * 
 * <p>Propriétés (wSetProperty) : user, password, codePoolProxy.
 */
public class HPoolOracleOciProxy extends HPoolOracleOci {

  public static final String PROP_CODEPOOLPROXY = "codePoolProxy";

  public Connection hGetConnection() throws Exception {
    if (fClosed) throw new SQLException("Le pool de connexions Oracle est fermé.");
    String vCodePool = fProperties.getProperty(PROP_CODEPOOLPROXY);
    // Looked up on each call, so the target pool only has to be declared before the first
    // connection.
    IHPoolConnectionJdbc vPool = HPoolConnectionJdbcMgr.hGet().hGetPool(vCodePool);
    // instanceof is also false for null, which covers a codePoolProxy that is undeclared or
    // missing.
    if (!(vPool instanceof HPoolOracleOci)) throw new SQLException("Le pool de connexions proxy '" + vCodePool + "' n'est pas déclaré comme pool Oracle OCI.");
    Properties vProxy = new Properties();
    vProxy.setProperty(OracleOCIConnectionPool.PROXY_USER_NAME, fProperties.getProperty(PROP_USER));
    String vPassword = fProperties.getProperty(PROP_PASSWORD);
    if (vPassword != null) vProxy.setProperty(OracleOCIConnectionPool.PROXY_PASSWORD, vPassword);
    // Goes through the target's xGetOciPool. A closed target raises SQLException, and a target not
    // yet used creates its OCI pool here.
    return ((HPoolOracleOci) vPool).xGetOciPool().getProxyConnection(OracleOCIConnectionPool.PROXYTYPE_USER_NAME, vProxy);
  }
}
