package com.velvevo.m.co.user;

import com.velvevo.m.co.user.fs.IUserUpdater;

import java.util.List;

/**
 * Le gestionnaire d'utilisateurs vu par les classes de l'ancienne génération (méthodes hXxx).<br>
 * C'est le gestionnaire de l'univers ({@link IUserUpdater}) : chaque méthode répond à partir de
 * ses méthodes (getUser, listAllUsers, updateUser, deleteUser), sur le même stockage des
 * utilisateurs.
 */
public interface IWUserMgr extends IUserUpdater {

  /**
   * Liste triée de tous les utilisateurs connus de ce gestionnaire.
   */
  public List listAllUsers() throws Exception;

  /**
   * L'utilisateur de ce compte, ou null s'il n'existe pas.
   */
  public default IWUser hGetUser(String pAccount) throws Exception {
    // Throws ClassCastException if getUser returns an IUser that is not an IWUser.
    return (IWUser) getUser(pAccount);
  }

  /**
   * @return la liste triée des utilisateurs (IWUser).
   */
  public default List hGetListActeurs() throws Exception {
    return listAllUsers();
  }

  public default boolean hIsUserUpdatable(IWUser pUser) throws Exception {
    return isUserUpdatable(pUser);
  }

  /**
   * Supprime l'utilisateur de ce compte.
   * @return le compte supprimé, ou null s'il n'existait pas.
   */
  public default String hDeleteUser(String pAccount) throws Exception {
    return deleteUser(pAccount);
  }

  /**
   * Met à jour l'utilisateur de ce compte, ou le crée s'il n'existe pas. Un mot de passe null
   * laisse le mot de passe inchangé ; un nom, prénom ou e-mail null est enregistré vide. Parmi les
   * droits, seul le droit "admin" est conservé par les utilisateurs de l'univers (super
   * administrateur) ; ils ne portent pas d'attributs (pAttsCles, pAttsValeurs).
   * @return true si l'utilisateur existait et a été mis à jour, false s'il a été créé.
   */
  public default boolean hUpdateUser(String pAccount, String pPassword, String pNom, String pPrenom, String pEmail, List pRoles, List pAttsCles, List pAttsValeurs) throws Exception {
    // Only "admin" survives the translation to updateUser. Other roles and all attributes are
    // dropped.
    boolean vAdmin = pRoles != null && pRoles.contains("admin");
    // A null password is passed through so that the password stays unchanged. Null names and
    // e-mail become "".
    return updateUser(pAccount, pPassword, pNom == null ? "" : pNom, pPrenom == null ? "" : pPrenom, pEmail == null ? "" : pEmail, vAdmin);
  }
}
