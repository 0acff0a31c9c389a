package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

/**
 * Filtre de nœuds pour les parcours d'arbres : un nœud refusé est écarté avec tous ses descendants.
 */
public interface ISrcFilterNode {

  /**
   * Returning false prunes the node: the walk never descends into it, so none of its descendants
   * are visited.
   */
  public boolean isNodeAccepted(ISrcNode pNode) throws Exception;
}
