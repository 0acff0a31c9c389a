package eu.velvevo.commons.security;

/**
 * Noeud qui donne les rôles de l'utilisateur courant : ceux qu'il hérite, et ceux que le noeud surcharge.
 */
public interface IRolesCurrentUser {

  /**
   * Applique au jeu de rôles pSetToUpdate les ajouts et retraits propres à ce noeud.
   */
  void overrideRoles(RolesSet pSetToUpdate);

  /** Rôles hérités par le noeud. */
  RolesSet getInheritedRoles();

  /** Rôles hérités, tels qu'ils s'appliquent à la modification du noeud. */
  RolesSet getInheritedRolesForEdit();
}
