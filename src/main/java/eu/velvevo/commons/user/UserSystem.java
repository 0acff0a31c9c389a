package eu.velvevo.commons.user;

import com.velvevo.m.co.user.IUser;

/**
 * Utilisateur interne au nom duquel le système agit (ex : une migration). Il est super administrateur
 * et ne peut pas s'authentifier : aucun mot de passe ne lui correspond.
 */
public class UserSystem implements IUser {

  protected String fAccount;

  public UserSystem(String pAccount) {
    fAccount = pAccount;
  }

  public String getAccount() {
    return fAccount;
  }

  public String getLastName() {
    return fAccount;
  }

  public String getFirstName() {
    return "";
  }

  public String getName() {
    return fAccount;
  }

  public String getEmail() {
    return "";
  }

  public boolean isAnonymous() {
    return false;
  }

  public boolean isSuperAdmin() {
    return true;
  }

  public boolean checkPassword(String pPassword) {
    // Always false, so no password authenticates this user.
    return false;
  }

  /**
   * Comparaison sur le compte ignorant la casse, comme pour les autres utilisateurs.
   */
  public int compareTo(Object pOther) {
    // The comparison ignores case but equals does not, so "Admin" and "admin" compare as 0 without
    // being equal. A value that is not an IUser compares as 0.
    return pOther instanceof IUser ? fAccount.compareToIgnoreCase(((IUser) pOther).getAccount()) : 0;
  }

  @Override
  public boolean equals(Object pOther) {
    // Equality depends only on the account, against any IUser implementation. hashCode follows the
    // same account.
    return pOther instanceof IUser && fAccount.equals(((IUser) pOther).getAccount());
  }

  @Override
  public int hashCode() {
    return fAccount.hashCode();
  }

  @Override
  public String toString() {
    return fAccount;
  }
}
