package com.velvevo.m.co.user;

import java.security.Permission;

/**
 * Interface de verification droit utilisateur.<br>
 * Le permission checker est chargé de la gestion des droits des utilisateurs.
 */
public interface IAccessControl {

	/**
	 * Contrôle des droits d'un utilisateur sur une permission.
	 * 
	 * @param user
	 *          Utilisateur à contrôler.
	 * @param permission
	 *          Permission à vérifier.
	 * @return <code>true</code> si l'utilisateur possède la permission.
	 */
	public boolean controlAccess(IUser user, Permission permission);

}
