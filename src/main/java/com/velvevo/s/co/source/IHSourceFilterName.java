package com.velvevo.s.co.source;

/**
 * Filtre des noms d'enfants retenus par IHSourceElem.hGetNameChilds : pParent est le dossier
 * parcouru, pName le nom de l'enfant.
 */
public interface IHSourceFilterName {

  /**
   * Returns true to keep pName among the names returned.
   */
  boolean hIsAccepted(IHSourceElem pParent, String pName) throws Exception;

}
