package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Retrouve un nœud de l'arbre d'après son id de contenu (voir {@link ICtIdAspect}).
 */
public interface IFindNodeByCtIdAspect {

  /**
   * Looked up on the context node by SrcFeatureIds.findNodeByCtIdOrRefUri, which passes the ref
   * with its "ctid:" prefix kept.
   */
  public static final ISrcAspectDef<IFindNodeByCtIdAspect> TYPE = new SrcAspectDef<IFindNodeByCtIdAspect>(IFindNodeByCtIdAspect.class).resolveId()
      .instantiateSrcNode();

  /**
   * @param pSrcCtId l'id de contenu ("ctid:" suivi de sa valeur).
   * @return le nœud, null si aucun ne porte cet id.
   */
  public ISrcNode findNodeByCtId(String pSrcCtId) throws Exception;
}
