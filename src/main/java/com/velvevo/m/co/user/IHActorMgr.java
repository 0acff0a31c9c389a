package com.velvevo.m.co.user;

import java.util.Iterator;
import java.util.List;

/**
 * Gestionnaire des acteurs d'un espace (ex : un atelier) : les rôles, et les comptes qui tiennent
 * chaque rôle.
 */
public interface IHActorMgr {

	/** Les rôles, sous forme de chaînes. */
	public List hGetRoles();

	/** Les comptes de tous les acteurs, chacun une fois. */
	public Iterator hGetUsers();

	/** Les rôles du compte donné. */
	public List hGetRolesByUser(String pActorAccount);

	/** Vrai si le compte tient le rôle donné. */
	public boolean hIsUserRole(String pActorAccount, String pRole);

}
