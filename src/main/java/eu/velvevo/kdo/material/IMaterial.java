package eu.velvevo.kdo.material;

import com.velvevo.src.ISrcNode;

/**
 * Matière d'un site KDO : un noeud de l'arbre de matière que les doers parcourent, porté par une
 * source.
 */
public interface IMaterial {

  /** Racine de l'arbre de matière (elle-même pour la racine). */
  public IMaterial getRoot();

  /** Source de ce noeud de matière. */
  public ISrcNode getSrcNode();
}
