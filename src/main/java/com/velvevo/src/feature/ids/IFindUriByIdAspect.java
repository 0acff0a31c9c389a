package com.velvevo.src.feature.ids;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Il s'agit d'un aspect retournant l'uri associée à une id.
 */
public interface IFindUriByIdAspect {
  /**
   * TYPE declares only resolveId, because returning a uri string instantiates neither a node nor a
   * content.
   */
  public static final ISrcAspectDef<IFindUriByIdAspect> TYPE = new SrcAspectDef<IFindUriByIdAspect>(IFindUriByIdAspect.class).resolveId();

  /**
   * Retrouver l'uri d'un nœud à partir d'une id.
   * 
   * @param pId L'id du nœud.
   * @return L'uri associée à l'id
   */
  public String findUriById(String pId) throws Exception;
}
