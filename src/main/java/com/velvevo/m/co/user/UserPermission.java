package com.velvevo.m.co.user;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * Objet permission pour le Checker.<br>
 * Une représentation de la permission.<br>
 * Contient le nom de la permission.<br>
 * 
 * 
 * @see IAccessControl#controlAccess(IUser, Permission)
 */
public class UserPermission extends Permission {
	/**
	 * The registry of shared instances. Equality is by identity, so only instances obtained here
	 * match across callers.
	 */
	protected static Map<String,UserPermission> sMapPerms = new HashMap();

	/**
	 * Synchronized because sMapPerms is a plain HashMap shared by all threads.
	 */
	public static synchronized UserPermission getOrCreate(String permName) {
		UserPermission permis = sMapPerms.get(permName);
		if (permis == null) {
			permis = new UserPermission(permName);
			sMapPerms.put(permName, permis);
		}
		return permis;
	}

	public UserPermission(String permName) {
		super(permName);
		fPermName = permName.intern();
	}

	/**
	 * Never creates an instance; an unknown name gives null.
	 */
	public static synchronized UserPermission getIfExist(String permName) {
		return sMapPerms.get(permName);
	}

	/**
	 * Nom de permission.
	 */
	protected String fPermName;

	/**
	 * Retourne le nom de permission.
	 * @return le nom de la permission
	 */
	public String toString() {
		return fPermName;
	}

	/**
	 * Retourne si deux objets sont identiques.<br>
	 * On evalue le pointeur de l'objet avec <code>(object == this)</code>.
	 */
	@Override
	public boolean equals(Object object) {
		// Two permissions built separately with the same name are neither equal nor implied by
		// each other.
		return object == this;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public boolean implies(Permission permission) {
		return permission == this;
	}

	@Override
	public String getActions() {
		return "";
	}

}
