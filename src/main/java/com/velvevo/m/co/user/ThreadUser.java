package com.velvevo.m.co.user;

/**
 * Associe un utilisateur à un thread.<br>
 * Un thread ne peut avoir qu'un utilisateur associé.<br>
 * 
 * 
 */
public class ThreadUser {

	/**
	 * Inheritable: a thread started after setUser gets the parent's user at creation time. Later
	 * calls to setUser are not passed on.
	 */
	protected static InheritableThreadLocal<IUser> fUser = new InheritableThreadLocal<IUser>();

	/**
	 * Affecte un utilisateur au thread courant.
	 * @param user l'utilisateur associé au thread courant.
	 */
	public static void setUser(IUser user) {
		fUser.set(user);
	}

	/**
	 * Récupère l'utilisateur associé au thread courant.<br>
	 * Retourne <code>null</code> si pas d'utilisateur associé au thread courant.
	 * @return l'utilisateur associée au thread courant ou <code>null</code>
	 */
	public static IUser getUser() {
		return fUser.get();
	}

}
