package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Il s'agit de la définition d'un aspect de SrcFs permettant de retrouver un ISrcNode à partir d'une id.
 */
public interface IFindNodeByIdAspect {
  /**
   * This works like the content lookup, but TYPE declares instantiateSrcNode because the result is
   * an ISrcNode.
   */
  public static final ISrcAspectDef<IFindNodeByIdAspect> TYPE = new SrcAspectDef<IFindNodeByIdAspect>(IFindNodeByIdAspect.class)
      .resolveId()
      .instantiateSrcNode();

  /**
   * Retrouver un ISrcNode à partir d'une id.
   * 
   * @param pId L'id du nœud.
   * @return L'ISrcNode associée à l'id
   */
  public ISrcNode findNodeById(String pId) throws Exception;
}
