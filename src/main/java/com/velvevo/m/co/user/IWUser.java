package com.velvevo.m.co.user;

import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.fw.log.LogMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Un utilisateur vu par les classes de l'ancienne génération (méthodes hXxx).<br>
 * Ce sont les utilisateurs de l'univers ({@link IUser}) : chaque méthode répond à partir de
 * l'IUser (compte, nom, prénom, e-mail, mot de passe, rôles).<br>
 * Un utilisateur écrit pour l'ancienne génération (ex : UserLdap) répond à l'inverse aux méthodes
 * de l'IUser à partir de ses méthodes hXxx : une implémentation définit l'une ou l'autre série.
 */
public interface IWUser extends IUser {

  /**
   * Each getXxx default calls its hXxx counterpart, and each hXxx default calls back the getXxx.
   * An implementation must override one side of every pair, or the call recurses until
   * StackOverflowError.
   */
  public default String getAccount() {
    return hGetAccount();
  }

  public default String getLastName() {
    return hGetNom();
  }

  public default String getFirstName() {
    return hGetPrenom();
  }

  public default String getName() {
    return hGetPrenomNom();
  }

  public default String getEmail() {
    return hGetEmail();
  }

  /**
   * Les utilisateurs de l'ancienne génération ne sont pas anonymes.
   */
  public default boolean isAnonymous() {
    return false;
  }

  /**
   * Super administrateur : l'utilisateur qui a le droit "admin" ; un échec de lecture des droits
   * est publié dans les logs et refuse ce statut.
   */
  public default boolean isSuperAdmin() {
    // A user that is not IUserRolable must override isSuperAdmin or hGetRights. Otherwise
    // isSuperAdmin, hHasRight and hGetRights call one another without end.
    try {
      return hHasRight("admin") != 0;
    } catch (Exception e) {
      LogMgr.publishException(e, "Echec de la lecture des droits de '" + hGetAccount() + "'.");
      return false;
    }
  }

  /**
   * Pairs with hValidPassword, below: one of the two must be overridden.
   */
  public default boolean checkPassword(String pPassword) throws Exception {
    return hValidPassword(pPassword);
  }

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
  public default boolean hValidPassword(String pPassword) throws Exception {
    try {
      // Failures are swallowed here and the password is refused, so this method never throws the
      // checkPassword exception.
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
    // A new list is returned, so changing it does not alter the roles of the IUserRolable.
    if (vRolable != null) return new ArrayList<String>(vRolable.getGrantedRoles());
    return isSuperAdmin() ? Collections.singletonList("admin") : Collections.EMPTY_LIST;
  }

  /**
   * @return 1 si l'utilisateur a ce droit, 0 sinon.
   */
  public default int hHasRight(String pRight) throws Exception {
    // Gives an int rather than a boolean; callers test it against 0.
    return hGetRights().contains(pRight) ? 1 : 0;
  }

  /**
   * Attribut de l'utilisateur pour cette clé ; les utilisateurs de l'univers n'en portent pas
   * d'autres que ceux de l'IUser (compte, nom, prénom, e-mail), null sinon.
   */
  public default String hGetAttribute(String pKey) throws Exception {
    // Any other key gives null. A null key throws NullPointerException, because a switch on a
    // String rejects null.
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
    // The account is put in brackets before the message, e.g. "[acc] message".
    LogMgr.publishTrace("[" + getAccount() + "] " + pMessage);
  }
}
