package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;

/**
 * Nœud d'un arbre chaîné : chaque nœud connaît son parent et son uri se construit à partir de celle
 * du parent.
 */
public interface ISrcNodeLnk extends ISrcNode {

  /** Lien inexistant : toute recherche à partir de lui y ramène. */
  public static final ISrcNodeLnk NULL = new SrcNodeLnkNull();

  /**
   * Résout pUri à partir de ce nœud, à partir de l'index pPauseUri de l'uri (segments "." et ".."
   * compris).
   * 
   * @return le lien atteint, {@link #NULL} si le chemin n'aboutit pas.
   */
  public ISrcNodeLnk findNodeLnk(String pUri, int pPauseUri) throws Exception;

  /**
   * @return le parent, null pour la racine.
   */
  public ISrcNodeLnk getNodeLnkParent();

  /**
   * Rattache ce nœud à un parent (null pour en faire une racine) ; son uri est recalculée.
   * 
   * @return ce nœud.
   */
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) throws Exception;
}
