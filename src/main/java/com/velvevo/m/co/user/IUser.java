package com.velvevo.m.co.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.security.Principal;

/**
 * L'interface de base pour un IUser.<br>
 * Toutes les classes qui implémentent un IUser doit fournir les informations exigées par cette interface.<br>
 * 
 */
public interface IUser extends Comparable, Principal {

	/** Code de compte utilisateur anonyme */
	public static String ANONYMOUS_ACCOUNT = "anonymous";

	/** Objet des permissions évaluées pour un utilisateur (voir IPermission#getApplyOn()). */
	public static final String PERM_APPLY_ON = "user";

	/** Propriété (clé json) du code de compte. */
	public static final String PROP_account = "account";

	/** Nature d'un compte : un utilisateur ou un groupe d'utilisateurs. */
	public enum EUserType {
		user, group
	}

	/**
	 * Récupère le code de compte utilisateur.
	 * Si l'utilisateur est anonyme la valeur est forcement {@link #ANONYMOUS_ACCOUNT}.
	 * @return le code de compte
	 */
	public String getAccount();

	/**
	 * Récupère le nom de l'utilisateur.
	 * @return le nom de l'utilisateur.
	 */
	public String getLastName();

	/**
	 * Récupère le prénom  de l'utilisateur.
	 * @return le prénom de l'utilisateur.
	 */
	public String getFirstName();

	/**
	 * Récupère le prénom + nom de l'utilisateur.
	 * @return Le prénom + nom de l'utilisateur séparé par un espace.
	 */
	public String getName();

	/**
	 * Récupère l'e-mail de l'utilisateur.
	 * @return L'e-mail de l'utilisateur.
	 */
	public String getEmail();
	
	/**
	 * Indique si l'utilisateur courant est anonyme.
	 * @return <code>true</code> si l'utilisateur est anonyme
	 */
	public boolean isAnonymous();
	
	/**
	 * Indique si l'utilisateur courant est un super administrateur.
	 * @return <code>true</code> si l'utilisateur courant est un super
	 *         administrateur.
	 */
	public boolean isSuperAdmin();

	/**
	 * Vérifie le password en paramètres et le stockage interne.
	 * @param password le mot de passe à vérifier.
	 * @return <code>true</code> si le mot est correcte.
	 * @throws Exception s'il y problème lors de l'algorithme de calcul du digest.
	 */
	public boolean checkPassword(String password) throws Exception;

	/**
	 * Retourne cet utilisateur vu sous l'interface pClass (ex : IUserRolable), ou <code>null</code> s'il
	 * ne la fournit pas.
	 */
	public default Object getAdapted(Class<?> pClass) {
		// Returns this only when it implements pClass. Implementations that adapt to other objects
		// override this method.
		return pClass.isInstance(this) ? this : null;
	}

	/**
	 * Ecrit l'utilisateur en objet json : compte, nom, prénom et e-mail.
	 * Les options (ex : "digestPwd", "userCreationDt") demandent aux implémentations qui les connaissent
	 * d'ajouter leurs propres données.
	 */
	public default void writeToJson(IJsonSerializer pJson, Object... pOptions) throws Exception {
		// This default ignores pOptions. Only implementations that know an option add its data.
		pJson.startObject();
		// The account is always written. Name and e-mail keys are left out when null, so a reader
		// must treat a missing key as unknown.
		pJson.key(PROP_account).valString(getAccount());
		if (getFirstName() != null) {
			pJson.key("firstName").valString(getFirstName());
		}
		if (getLastName() != null) {
			pJson.key("lastName").valString(getLastName());
		}
		if (getEmail() != null) {
			pJson.key("email").valString(getEmail());
		}
		pJson.endObject();
	}
}
