package com.velvevo.s.fw.pooljdbc;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Registre des pools de connexions JDBC par code. Les pools sont déclarés dans le fichier
 * d'initialisation : &lt;poolConnectionJdbc code type&gt;, où type est le nom de la classe du
 * pool (implémentant IHPoolConnectionJdbc, avec un constructeur sans argument), HPoolOracleOci
 * par défaut.
 */
public class HPoolConnectionJdbcMgr {

  /**
   * One registry per class loader. Every pool code lives in this single map.
   */
  protected static final HPoolConnectionJdbcMgr sSingleton = new HPoolConnectionJdbcMgr();

  public static HPoolConnectionJdbcMgr hGet() {
    return sSingleton;
  }

  protected Map<String, IHPoolConnectionJdbc> fPools = new HashMap<String, IHPoolConnectionJdbc>();

  /**
   * @return le pool de code pCode, null s'il n'est pas déclaré.
   */
  public synchronized IHPoolConnectionJdbc hGetPool(String pCode) {
    // Synchronized like hGetOrCreatePool, so a lookup never sees the map halfway through an
    // insert.
    return fPools.get(pCode);
  }

  /**
   * Pool de code pCode ; s'il n'existe pas, il est créé avec la classe pType et enregistré.
   */
  public synchronized IHPoolConnectionJdbc hGetOrCreatePool(String pCode, String pType) throws Exception {
    if (pCode == null || pCode.length() == 0) throw HLogMgr.hNewException("Le code du pool de connexions JDBC est obligatoire.");
    // The lookup and the insert run under one lock, so two callers can never create two pools for
    // the same code. When the pool already exists, pType is ignored.
    IHPoolConnectionJdbc vPool = fPools.get(pCode);
    if (vPool == null) {
      // Class.forName(String) resolves against this class's loader. A class that does not
      // implement IHPoolConnectionJdbc fails on the cast with ClassCastException.
      Class<?> vClass = (pType == null || pType.length() == 0) ? HPoolOracleOci.class : Class.forName(pType);
      vPool = (IHPoolConnectionJdbc) vClass.getDeclaredConstructor().newInstance();
      // The pool is registered without properties. They are set afterwards through wSetProperty.
      fPools.put(pCode, vPool);
    }
    return vPool;
  }
}
