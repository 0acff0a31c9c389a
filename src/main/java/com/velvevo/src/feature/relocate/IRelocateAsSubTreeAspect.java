package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Nœud capable de se présenter comme racine d'un sous-arbre placé à une autre uri.
 */
public interface IRelocateAsSubTreeAspect {

  /**
   * Instantiates a source node. The returned node takes pRootTreeUri, and its descendants' uris
   * are built from that uri.
   */
  public static final ISrcAspectDef<IRelocateAsSubTreeAspect> TYPE = new SrcAspectDef<IRelocateAsSubTreeAspect>(IRelocateAsSubTreeAspect.class).instantiateSrcNode();

  /**
   * @param pRootTreeUri uri que prend ce nœud ; celles de ses descendants partent d'elle.
   * @return un nœud sur le même contenu, d'uri pRootTreeUri.
   */
  public ISrcNode relocateAsSubTree(String pRootTreeUri) throws Exception;
}
