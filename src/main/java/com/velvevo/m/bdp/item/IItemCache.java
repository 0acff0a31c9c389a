package com.velvevo.m.bdp.item;

import com.velvevo.src.ISrcNode;

import eu.velvevo.wsp.item.IItemProblem;

/**
 * Entrée du cache des items d'un workspace : l'item d'une uri tel que le workspace le connaît.
 * Les services de workspace peuvent y poser des problèmes "asynchrones", trouvés hors de la
 * lecture du contenu de l'item (un identifiant en conflit avec celui d'un autre item...) : ils
 * s'ajoutent aux problèmes de contenu de l'item jusqu'à leur retrait.
 */
public interface IItemCache {

  /**
   * Uri de l'item dans son workspace.
   */
  public String getUri();

  /**
   * Noeud source de l'item.
   */
  public ISrcNode getSource() throws Exception;

  /**
   * Pose (ou remplace) le problème asynchrone de ce code.
   */
  public void setAsyncPb(String pCode, IItemProblem.EItemProblemType pType, String pMessage, String pContent);

  /**
   * Retire le problème asynchrone de ce code, s'il est posé.
   */
  public void removeAsyncPb(String pCode);

}
