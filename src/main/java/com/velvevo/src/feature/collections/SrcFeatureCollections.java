package com.velvevo.src.feature.collections;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Parcours des collections d'un arbre ({@link ISrcCollectionHandler}).
 */
public class SrcFeatureCollections {

  /**
   * @return les contenus de la collection, null si l'arbre n'a pas de collections ou pas celle-ci.
   */
  public static Iterator<ISrcContent> scanCollection(ISrcNode pNode, String pCollectionName) throws Exception {
    ISrcCollectionHandler vHandler = pNode.getAspect(ISrcCollectionHandler.TYPE);
    return vHandler != null ? vHandler.scanCollection(pCollectionName) : null;
  }

  /**
   * @param pFilter filtre des nœuds rendus, ou null pour tous.
   * @return les nœuds de la collection, null si l'arbre n'a pas de collections ou pas celle-ci.
   */
  public static Iterator<ISrcNode> scanCollection(ISrcNode pNode, String pCollectionName, ISrcFilterNode pFilter) throws Exception {
    Iterator<ISrcContent> vContents = scanCollection(pNode, pCollectionName);
    if (vContents == null) return null;
    // The whole collection is read into a list before returning, so filtering happens here rather
    // than lazily.
    List<ISrcNode> vNodes = new ArrayList<ISrcNode>();
    while (vContents.hasNext()) {
      // Contents that are not nodes are dropped, as are nodes the filter rejects.
      ISrcNode vNode = vContents.next().getAspect(ISrcNode.TYPE);
      if (vNode != null && (pFilter == null || pFilter.isNodeAccepted(vNode))) vNodes.add(vNode);
    }
    return vNodes.iterator();
  }
}
