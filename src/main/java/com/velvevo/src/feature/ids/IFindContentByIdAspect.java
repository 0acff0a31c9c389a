package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Il s'agit de la définition d'un aspect de SrcFs permettant de retrouver une ISrcContent à partir d'une id.
 */
public interface IFindContentByIdAspect {
  /**
   * TYPE declares resolveId and instantiateSrcContent because the lookup resolves the id and also
   * instantiates an ISrcContent.
   */
  public static final ISrcAspectDef<IFindContentByIdAspect> TYPE = new SrcAspectDef<IFindContentByIdAspect>(IFindContentByIdAspect.class)
      .resolveId()
      .instantiateSrcContent();

  /**
   * Retrouver une ISrcContent à partir d'une id.
   * 
   * @param pId L'id du nœud.
   * @return L'ISrcContent associée à l'id
   */
  public ISrcContent findContentById(String pId) throws Exception;
}
