package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Nœud capable de se présenter comme enfant d'un autre nœud (relocalisé), voir
 * {@link SrcFeatureRelocate#relocateAsChild(ISrcNode, ISrcNode, String)}.
 */
public interface IRelocateAsChildAspect {

  /**
   * Instantiates a source node. relocateAsChild returns a node on the same content whose uri and
   * parent are the ones given.
   */
  public static final ISrcAspectDef<IRelocateAsChildAspect> TYPE = new SrcAspectDef<IRelocateAsChildAspect>(IRelocateAsChildAspect.class).instantiateSrcNode();

  /**
   * @param pParent le nœud dont ce nœud devient l'enfant.
   * @param pChildUri uri de ce nœud sous pParent.
   * @return un nœud sur le même contenu, d'uri pChildUri, dont le parent est pParent.
   */
  public ISrcNode relocateAsChild(ISrcNode pParent, String pChildUri) throws Exception;
}
