package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.log.LogMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Gestionnaire d'utilisateur par défaut sur la plate-forme.<br>
 * Le gestionnaire utilisateur est une sorte de map synchronisée qui permet de gérer les utilisateurs de l'univers.<br>
 * 
 * Chaque utilisateur est stocké dans l'espace "Acteur" de l'univers, dans le fichier 'ac/[compte]/acdef.xml'.<br>
 * Les utilisateurs sont chargés à la demande via {@link #getUser(String)}.
 */
public class UserMgrFs implements IUserUpdater, IWUserMgr{

	/** Référence à l'espace utilisé par cette classe pour stocker les informations */
	public final static String ESPACE_USER = "Acteur";

	/** Instance de l'univers associé à ce gestionnaire. */
	protected IWUnivers fUniverse = null;

	/**
	 * Collection des utilisateurs association {Account, User}.
	 */
	protected HashMap fUsers = new HashMap();

	/**
	 * Cet attribut permet de savoir si l'ensemble des acteurs connus pour 
	 * l'univers ont été chargé.
	 * @see #listAllUsers()
	 * @see UserMgrFs#fUsers
	 */
	protected boolean fAllUsersLoaded = false;
	
	/**
	 * Indique si le user anonyme ({@link IUser#ANONYMOUS_ACCOUNT}) est autorisé sur cet UserMgr.
	 */
	protected boolean fAnomyousUserAllowed = false;
	
	/**
	 * Indique si le user anonyme est super admin.
	 */
	protected boolean fAnonymousUserIsSuperAdmin = false;

	/**
	 * Création du gestionnaire des utilisateurs.
	 * @param univers l'univers.
	 * @param isWithAnonymous utilisateur anonymous authorisé pour cet UserMgr.
	 * @param isAnonymousSuperAdmin utilisateur anonymous super administrateur.
	 */
	public UserMgrFs(IWUnivers univers, boolean isWithAnonymous, boolean isAnonymousSuperAdmin) {
		fUniverse = univers;
		fAnomyousUserAllowed = isWithAnonymous;
		// The anonymous account can be super admin only when it is allowed at all. Otherwise the
		// flag is forced to false.
		fAnonymousUserIsSuperAdmin = isWithAnonymous ? isAnonymousSuperAdmin : false;
	}

	/**
	 * Suppression du fichier utilisateur.
	 * 
	 * @implements {@link IUserUpdater#deleteUser(String)}
	 */
	synchronized public String deleteUser(String account) throws Exception {
		// Going through getUser loads the account from its file if needed, so only an existing
		// account is deleted. Null is returned otherwise.
		UserFs user = (UserFs)this.getUser(account);
		if (user != null) {
			UserFs.wDelete(fUniverse, account);
			fUsers.remove(account);
			return account;
		}
		return null;
	}

	/**
	 * Récupère le user correspondant au code de compte user.
	 * On le construit en memoire et le renvoie.
	 * Retourne null s'il n'existe pas d'utilisateur correspondant.
	 */
	synchronized public IUser getUser(String account) throws Exception {
		//-- Si on ne l'as pas on le charge.
		IUser user = (IUser) fUsers.get(account);
		// A missing account is not cached, so every call for it reads the espace again.
		if (user == null) {
			user = xLoadUser(account);
		}
		return user;
	}

	/**
	 * Retourne l'utilisateur anonyme si présent.<br>
	 * Retourne <code>null</code> si l'utilisateur anonyme n'est pas autorisé.
	 */
	public IUser getAnonymousUser() throws Exception {
		return fAnomyousUserAllowed ? getUser(IUser.ANONYMOUS_ACCOUNT) : null;
	}

	/**
	 * Retourne la liste triée des utilisateurs de cet univers
	 * ({@link #fUsers}).
	 */
	synchronized public List listAllUsers() throws Exception {
		List result = null;
		try {
			// The full scan runs once. Later listings read only the map, which also holds users
			// created by updateUser.
			if (!fAllUsersLoaded) {
				xLoadUsers();
			}
			//-- On trie par compte et les retourne.
			Iterator iter = fUsers.values().iterator();
			result = new ArrayList();
			while (iter.hasNext())
				result.add(iter.next());

			// The stored users must be mutually Comparable for this sort.
			Collections.sort(result);
		} catch (Exception e) {
			// On any failure the exception goes to the log manager and null is returned instead of
			// a partial list.
			LogMgr.removeException(e);
		}
		return result;
	}

	/**
	 * Méthode de chargement, charge tout les utilisateurs de l'espace acteurs
	 * dans la collection des utilisateurs {@link #fUsers}.
	 * @see #fUsers
	 * @see #listAllUsers()
	 */	
	protected void xLoadUsers() throws Exception {
        // Callers must hold this manager's lock, as listAllUsers does, because the map is filled
        // here without further synchronisation.
        assert(Thread.holdsLock(this));
		ISrcNode universeEspace = fUniverse.hGetEspace(UserMgrFs.ESPACE_USER);
		
		/*Scan des comptes du répertoire 'ac', en ignorant les noms commençant par '.'*/
		List dirContent = SrcFeaturePaths.findContentByPath(universeEspace, "ac", false).listChildrenNames(null, 2);
		for (int i = 0; i < dirContent.size(); i++) {
			String userAccount = null;
			try {
				userAccount = (String) dirContent.get(i);
				// Empty names and names starting with '.' are not accounts.
				if (userAccount.length() > 0 && userAccount.charAt(0) != '.')
					xLoadUser(userAccount);
			} catch (Exception e) {
				// One unreadable account is logged and skipped so the others still load.
				LogMgr.publishException(e, "Erreur pour charger le userFS '" + userAccount + "'.");
			}
		}
		// The flag is set even when some accounts failed, so later listings do not retry them.
		fAllUsersLoaded = true;
	}

	/**
	 * @param user un utilisateur de cet univers
	 * @return <code>true</code> si cet user manager autorise l'update de cet utilisateur
	 * @throws Exception une exception explicite si la non possiblité d'update.
	 */
	public boolean isUserUpdatable(IUser user) throws Exception {
		// Only the anonymous user is refused. Every other user can be updated.
		return !user.isAnonymous();
	}
	
	/**
	 * Met à jour l'utilisateur, ou le crée s'il n'existe pas.
	 * @see IUserUpdater#updateUser(String, String, String, String, String, boolean)
	 * @implements {@link IUserUpdater#updateUser(String, String, String, String, String, boolean)}
	 */
	synchronized public boolean updateUser(String account, String password, String lastName, String firstName, String email, boolean isSuperAdmin) throws Exception {
		try {
			IUser user = getUser(account);
			// Returns true when an existing user was updated and false when a new one was created.
			if (user != null && user instanceof UserFs) {
				((UserFs)user).hSet(account, password, lastName, firstName, email, isSuperAdmin);
				return true;
			} else {
				//-- On créé un user par le gestionnaire userMgr.
				user = this.xCreateUser(account);
	
				if (user != null) {
					((UserFs)user).hSet(account, password, lastName, firstName, email, isSuperAdmin);
					fUsers.put(account, user);
				}
				// False is also returned when xCreateUser gave null and nothing was stored.
				return false;
			}
		} catch (Exception ex) {
			throw (Exception) LogMgr.addMessage(ex, "Erreur lors de l'update de l'acteur");
		}
	}

	/**
	 * @see UserFs#wCreate(IWUnivers, String)
	 */
	protected IUser xCreateUser(String account) throws Exception {
		return (UserFs.wCreate(fUniverse, account));
	}

	/**
	 * Chargement de l'utilisateur en question uniquement s'il existe.
	 * @param account code de compte utilisateur.
	 * @return l'utilisateur chargé depuis son fichier, ou <code>null</code>.
	 * @throws Exception
	 */
	protected IUser xLoadUser(String account) throws Exception {
		IUser loadedUser;
		// UserAnonymous builds the anonymous account only when it is allowed. Otherwise the same
		// account name is read from its file like any other.
		if(fAnomyousUserAllowed && IUser.ANONYMOUS_ACCOUNT.equals(account)) {
			loadedUser = UserAnonymous.wLoad(fUniverse, fAnonymousUserIsSuperAdmin);
		} else {
			loadedUser = UserFs.wLoad(fUniverse, account);
		}
		// Only found users are cached. The trace is published only while the map is still empty.
		if (loadedUser != null)
			fUsers.put(account, loadedUser);
		else if (fUsers.size() == 0)
			LogMgr.publishTrace("Aucun acteur de code '" + account + "' dans l'espace acteur : " + fUniverse.hGetEspace(UserMgrFs.ESPACE_USER));
		return loadedUser;
	}

}
