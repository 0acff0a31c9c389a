package com.velvevo.src.feature.roles;

import java.util.Collection;

/**
 * Rôles spécifiés sur un nœud, par compte : les rôles accordés et les rôles refusés, qui
 * surchargent ceux que le compte hérite. Les modifications sont enregistrées par
 * {@link #saveRolesSpecif()}.
 */
public interface IRolesSpecifier {

  /**
   * @return les comptes qui ont des rôles spécifiés sur le nœud.
   */
  public Iterable<String> getDeclaredUsers() throws Exception;

  /**
   * @return les rôles accordés au compte sur le nœud (vide s'il n'en a pas).
   */
  public Collection<String> getAllowedRoles(String pAccount) throws Exception;

  /**
   * @return les rôles refusés au compte sur le nœud (vide s'il n'en a pas).
   */
  public Collection<String> getDeniedRoles(String pAccount) throws Exception;

  /**
   * The change is only kept once saveRolesSpecif() is called.
   */
  public void setAllowedRoles(String pAccount, Collection<String> pRoles) throws Exception;

  /**
   * Denied roles override inherited ones. The change is only kept once saveRolesSpecif() is
   * called.
   */
  public void setDeniedRoles(String pAccount, Collection<String> pRoles) throws Exception;

  /**
   * Enregistre les rôles spécifiés.
   */
  public void saveRolesSpecif() throws Exception;
}
