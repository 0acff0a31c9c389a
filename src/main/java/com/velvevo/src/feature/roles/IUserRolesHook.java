package com.velvevo.src.feature.roles;

import com.velvevo.src.aspect.ISrcAspectable;

import eu.velvevo.commons.security.RolesSet;

/**
 * Ajuste les rôles de l'utilisateur courant sur un nœud (déclaré par un espace ou un type d'item).
 */
public interface IUserRolesHook {

  /**
   * Ajoute ou retire à pSetToUpdate les rôles propres au nœud pNode.
   */
  public void overrideRoles(ISrcAspectable pNode, RolesSet pSetToUpdate) throws Exception;
}
