package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IWUser;

/**
 * Implémentation de l'interface IUser pour l'utilisateur anonyme.<br>
 * Cette classe ne renvoie que {@link IUser#ANONYMOUS_ACCOUNT} et est toujours vraie pour
 * {@link #isAnonymous()}.<br>
 * <br>
 * Par défaut le nom de l'utilisateur anonyme est une chaine vide, ainsi que son prénom et son email.<br>
 * Ces données peuvent être modifiées simplement par les propriétés statiques de la classe :<br>
 * {@link #sEmail}, {@link #sNom}, {@link #sPrenom} et {@link #sDisplayName}.<br>
 */
public class UserAnonymous implements IWUser {

	/** Permet de redéfinir l'e-mail de l'utilisateur anonyme */
	public static String sEmail = "";

	/** Permet de redéfinir l'nom de l'utilisateur anonyme */
	public static String sNom = "";

	/** Permet de redéfinir le prénom de l'utilisateur anonyme */
	public static String sPrenom = "";
	
	/** Permet de redéfinir le displayName de l'utilisateur anonyme */
	public static String sDisplayName = "";

	/**
	 * Référence de la classe à l'univers associé à cet utilisateur.
	 */
	protected IWUnivers fUnivers = null;

	/** Marqueur indiquant que l'utilisateur est un admin */
	protected boolean fIsSuperAdmin = false;

	/**
	 * Constructeur de l'utilisateur anonyme.
	 */
	private UserAnonymous(IWUnivers univers, boolean isSuperAdmin) {
		fUnivers = univers;
		// Super administrator status is fixed at creation and never read from storage.
		fIsSuperAdmin = isSuperAdmin;
	}

	/**
	 * Retourne le résultat de la comparaison avec un autre objet.<br>
	 * Comparaison sur le compte utilisateur ignorant la casse.
	 * @return Négatif si le compte de cet utilisateur est avant (ignorant la casse) celui de l'objet à comparer,
	 *         positif s'il est après.
	 *         Et 0 si les comptes sont identiques ou si l'objet n'est pas un utilisateur.
	 */
	public int compareTo(Object o) {
		int comp = 0;
		if (o instanceof IUser) {
			IUser user = (IUser) o;
			// Accounts are compared ignoring case. A non-IUser gives 0, and an IUser with a null
			// account throws NullPointerException.
			comp = getAccount().compareToIgnoreCase(user.getAccount());
		}
		return comp;
	}

	/**
	 * Indique si cet utilisateur est égal à celui en paramètre.
	 * @return <code>true</code> si l'objet en paramètre est un utilisateur et si il correspond à cet utilisateur.
	 */
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof IUser) {
			IUser user = (IUser) o;
			// Unlike compareTo, this comparison is case-sensitive.
			result = this.getAccount().equals(user.getAccount());
		}
		return result;
	}

	/**
	 * Récupère le compte, toujours {@link IUser#ANONYMOUS_ACCOUNT}.
	 */
	public String getAccount() {
		return IUser.ANONYMOUS_ACCOUNT;
	}

	/**
	 * Récupère l'e-mail de l'utilisateur par défaut l'adresse est <code>""</code>.
	 */
	public String getEmail() {
		// These getters read static fields, so a change applies to every anonymous user at once.
		return sEmail;
	}

	/**
	 * Récupère le nom de l'utilisateur par défaut le nom est <code>""</code>.
	 */
	public String getLastName() {
		return sNom;
	}

	/**
	 * Récupère le prénom de l'utilisateur par défaut le prénom est <code>""</code>.
	 */
	public String getFirstName() {
		return sPrenom;
	}

	/**
	 * Récupère le nom affiché de l'utilisateur, par défaut <code>""</code>.
	 */
	final public String getName() {
		return sDisplayName;
	}

	/**
	 * Indique que cet utilisateur est anonyme.
	 */
	public boolean isAnonymous() {
		return true;
	}

	/**
	 * Indique que cet utilisateur est un super administrateur.
	 */
	public boolean isSuperAdmin() {
		// Overrides the IWUser default, so no rights lookup takes place.
		return fIsSuperAdmin;
	}

	/**
	 * Récupère l'univers associé à cet utilisateur.
	 */
	public IWUnivers getUniverse() {
		return fUnivers;
	}

	/**
	 * L'utilisateur anonyme accepte tout mot de passe.
	 * @param password le mot de passe à vérifier.
	 * @return toujours <code>true</code>.
	 */
	public boolean checkPassword(String password){
		// Any password, including null, is accepted.
		return true;
	}

	/**
	 * Crée l'utilisateur anonyme.
	 * 
	 * @param univers
	 *          l'univers de l'utilisateur.
	 * @param isSuperAdmin
	 *          si l'utilisateur anonyme est super administrateur.
	 * @return l'utilisateur anonyme.
	 * @throws Exception
	 */
	public static IUser wLoad(IWUnivers univers, boolean isSuperAdmin) throws Exception {
		// A new instance is made on every call. Instances are equal to one another because they
		// share the same account.
		return new UserAnonymous(univers, isSuperAdmin);
	}
}
