/*
 * Maps an expression type string to a class, and builds a new search expression from that class on
 * each lookup. hAddExp registers a class for a type. hGetExpByType instantiates the class through
 * its no-argument constructor and stamps it with the type. It returns null when the type is
 * unknown or instantiation fails.
 */
package com.velvevo.m.bdp.item.ora.search;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHSearchExpLib;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;
import java.util.Map;

public class HSearchExpLib implements IHSearchExpLib{

  /**
   * type => class implémentant IWSearchExp
   */
  protected Map fMap = new HashMap();

  public Object hGetExpByType(String pType, IHRepository pRepos) {
    IWSearchExp vResult = null;
    Class vClass = (Class)fMap.get(pType);
    if (vClass != null) {
      try {
        vResult = (IWSearchExp)vClass.newInstance();
      } catch (Exception e) {
        HLogMgr.hPublishException(e, "Echec à la création d'une expression dans le module de recherche. La classe '"+vClass.getName()+"' ne peut être insatnciée ou n'est pas du bon type ('"+IWSearchExp.class.getName()+"')");
      }
      if (vResult != null) {
        vResult.wSetType(pType);
      }
    }
    return vResult;
  }

  public void hAddExp(String pType, Class pClass) {
    fMap.put(pType, pClass);
  }
}
