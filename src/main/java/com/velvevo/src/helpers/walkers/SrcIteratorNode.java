package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcours en profondeur (préfixe) du sous-arbre d'un nœud. Le nœud de départ est le nœud courant
 * initial : le premier appel à {@link #nextNode()} rend son premier enfant. Le parcours ne sort
 * jamais du sous-arbre du nœud de départ.
 * <br>Les enfants refusés par le filtre éventuel sont écartés avec leurs descendants.
 */
public class SrcIteratorNode<T extends ISrcNode> {

  protected final ISrcFilterNode fFilter;

  protected T fCurrentNode;

  /** Enfants en cours de parcours, du nœud de départ au parent du nœud courant. */
  protected final List<List<ISrcNode>> fStackChildren = new ArrayList<List<ISrcNode>>();

  /** Position du nœud courant (et de ses ancêtres) dans fStackChildren. */
  protected final List<Integer> fStackIndexes = new ArrayList<Integer>();

  public SrcIteratorNode(T pStartNode) {
    this(pStartNode, null);
  }

  public SrcIteratorNode(T pStartNode, ISrcFilterNode pFilter) {
    fCurrentNode = pStartNode;
    fFilter = pFilter;
  }

  /**
   * @return le nœud courant : le nœud de départ, puis le dernier nœud rendu ; null en fin de
   * parcours.
   */
  public T getCurrentNode() {
    return fCurrentNode;
  }

  /**
   * Avance au premier enfant du nœud courant, à défaut à son suivant ou à celui d'un ancêtre.
   * 
   * @return le nouveau nœud courant, null en fin de parcours.
   */
  public T nextNode() throws Exception {
    if (fCurrentNode == null) return null;
    // null means the node has no children.
    List<ISrcNode> vChildren = fCurrentNode.listChildrenNodes(null);
    if (vChildren != null && fFilter != null) {
      // The filter works on a new list, so the list returned by listChildrenNodes is never
      // modified.
      List<ISrcNode> vAccepted = new ArrayList<ISrcNode>(vChildren.size());
      for (ISrcNode vChild : vChildren) {
        if (fFilter.isNodeAccepted(vChild)) vAccepted.add(vChild);
      }
      vChildren = vAccepted;
    }
    // If no child is accepted, the walk moves on as if the descendants had been skipped.
    if (vChildren == null || vChildren.isEmpty()) return nextSiblingOrUncle();
    // Both stacks are pushed together and keep the same depth; index 0 points at the child that is
    // returned.
    fStackChildren.add(vChildren);
    fStackIndexes.add(0);
    // This is an unchecked cast: listChildrenNodes gives ISrcNode, and the children are assumed to
    // be of type T.
    return fCurrentNode = (T) vChildren.get(0);
  }

  /**
   * Avance au nœud suivant sans parcourir les descendants du nœud courant : son frère suivant, à
   * défaut celui de son plus proche ancêtre qui en a un.
   * 
   * @return le nouveau nœud courant, null en fin de parcours.
   */
  public T nextSiblingOrUncle() throws Exception {
    // The stacks are climbed from the deepest level, and exhausted levels are popped. Example: at
    // the last child of the start node's last child, both levels are popped and the result is
    // null.
    for (int vLevel = fStackChildren.size() - 1; vLevel >= 0; vLevel--) {
      List<ISrcNode> vSiblings = fStackChildren.get(vLevel);
      int vNext = fStackIndexes.get(vLevel) + 1;
      if (vNext < vSiblings.size()) {
        fStackIndexes.set(vLevel, vNext);
        return fCurrentNode = (T) vSiblings.get(vNext);
      }
      fStackChildren.remove(vLevel);
      fStackIndexes.remove(vLevel);
    }
    // The stacks are now empty, and later calls to nextNode keep returning null.
    return fCurrentNode = null;
  }
}
