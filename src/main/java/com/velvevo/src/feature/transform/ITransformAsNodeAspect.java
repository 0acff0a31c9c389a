package com.velvevo.src.feature.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Source dont une transformation peut être rendue comme un nœud (un dossier produit par la
 * transformation, par exemple).
 */
public interface ITransformAsNodeAspect {

  /**
   * Flagged as instantiating source nodes because the result is an ISrcNode. Wrappers that
   * withhold such aspects, like SrcContentRestrictRights, never expose it.
   */
  public static final ISrcAspectDef<ITransformAsNodeAspect> TYPE = new SrcAspectDef<ITransformAsNodeAspect>(ITransformAsNodeAspect.class).readContent()
      .instantiateSrcNode();

  /**
   * @return le nœud du résultat de la transformation.
   */
  public ISrcNode transformAsNode(HTransformParams pParams) throws Exception;
}
