package com.velvevo.m.bdp.module.transform;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.co.transform.HTransformParams;

/**
 * Module d'un type d'item qui donne la transformation à appliquer au contenu d'un item ou d'une de
 * ses ressources (null : aucune).
 */
public interface IHModuleTransform extends IHModule {

  /**
   * A null result means no transformation applies to that item or resource.
   */
  public HTransformParams hGetParamTransform(HItemDef pItemDef, String pUriRes) throws Exception;
}
