package eu.velvevo.commons.user;

import java.util.Collection;

/**
 * Utilisateur (ou groupe) auquel des rôles sont accordés ou refusés, obtenu par
 * IUser.getAdapted(IUserRolable.class).
 */
public interface IUserRolable {

  /** Rôles accordés, null ou vide s'il n'y en a pas. */
  Collection<String> getGrantedRoles();

  /** Rôles refusés, null ou vide s'il n'y en a pas. */
  Collection<String> getRefusedRoles();
}
