package com.velvevo.m.co.user;

import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.fw.log.LogMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Un utilisateur vu par les classes de l'ancienne génération (méthodes hXxx).<br>
 * Ce sont les utilisateurs de l'univers ({@link IUser}) : chaque méthode répond à partir de
 * l'IUser (compte, nom, prénom, e-mail, mot de passe, rôles).
 */
public interface IWUser extends IUser {

  public default String hGetAccount() {
    return getAccount();
  }

  public default String hGetNom() {
    return getLastName();
  }

  public default String hGetPrenom() {
    return getFirstName();
  }

  public default String hGetPrenomNom() {
    return getName();
  }

  public default String hGetEmail() {
    return getEmail();
  }

  /**
   * @return true si le mot de passe est valide ; un échec du calcul du digest est publié dans les
   *         logs et le mot de passe est refusé.
   */
  public default boolean hValidPassword(String pPassword) {
    try {
      return checkPassword(pPassword);
    } catch (Exception e) {
      LogMgr.publishException(e, "Echec de la vérification du mot de passe de '" + getAccount() + "'.");
      return false;
    }
  }

  /**
   * Droits (rôles) de l'utilisateur : les rôles accordés d'un utilisateur qui en porte, sinon le
   * rôle "admin" d'un super administrateur.
   */
  public default List hGetRights() throws Exception {
    IUserRolable vRolable = (IUserRolable) getAdapted(IUserRolable.class);
    if (vRolable != null) return new ArrayList<String>(vRolable.getGrantedRoles());
    return isSuperAdmin() ? Collections.singletonList("admin") : Collections.EMPTY_LIST;
  }

  /**
   * @return 1 si l'utilisateur a ce droit, 0 sinon.
   */
  public default int hHasRight(String pRight) throws Exception {
    return hGetRights().contains(pRight) ? 1 : 0;
  }

  /**
   * Attribut de l'utilisateur pour cette clé ; les utilisateurs de l'univers n'en portent pas
   * d'autres que ceux de l'IUser (compte, nom, prénom, e-mail), null sinon.
   */
  public default String hGetAttribute(String pKey) throws Exception {
    switch (pKey) {
    case PROP_account: return getAccount();
    case "lastName": return getLastName();
    case "firstName": return getFirstName();
    case "email": return getEmail();
    default: return null;
    }
  }

  /**
   * Trace une action de l'utilisateur dans les logs.
   */
  public default void hLog(String pMessage) throws Exception {
    LogMgr.publishTrace("[" + getAccount() + "] " + pMessage);
  }
}
