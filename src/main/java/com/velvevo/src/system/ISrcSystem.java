package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;

import org.xml.sax.ContentHandler;

/**
 * Système de sources : un arbre de sources défini par configuration (un élément XML lu par son
 * {@link ISrcSystemLoader}) et rattaché à un propriétaire (univers, atelier...).
 */
public interface ISrcSystem {

  /**
   * Rattache le système à son propriétaire (univers, atelier...), dont il peut tirer ses ressources.
   */
  public void setOwner(Object pOwner);

  /**
   * @return le nœud racine de l'arbre de sources du système.
   */
  public ISrcNode getStartSrcNode() throws Exception;

  /**
   * @return le serveur qui résout les uris de l'arbre du système.
   */
  public ISrcServer getSrcServer() throws Exception;

  /**
   * Écrit la définition du système sous la forme d'un élément que son loader sait relire (attribut
   * type : le nom de la classe du loader).
   */
  public void publishDefinition(ContentHandler pHandler) throws Exception;
}
