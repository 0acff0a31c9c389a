package com.velvevo.src.feature.drf;

/**
 * État d'un nœud dans une couche de brouillon posée sur un espace de référence.
 */
public enum EDrfState {

  /** Le nœud est celui de la référence : aucun brouillon. */
  notOverriden,

  /** Le brouillon remplace le nœud de la référence. */
  overriden,

  /** Le nœud n'existe que dans le brouillon. */
  created;

  /**
   * @return vrai si un brouillon remplace le nœud de la référence (il peut alors être annulé).
   */
  public boolean isOverriden() {
    // Only overriden answers true. A created node has no reference node to fall back to.
    return this == overriden;
  }
}
