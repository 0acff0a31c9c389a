package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IUserMgr;

/**
 * Interface standard de mise à jour d'un userMgr.<br>
 * <br>
 * Cette interface permet à une implémentation du IUserMgr de mettre à jour les IUser gérés et d'en créer de nouveaux.<br>
 */
public interface IUserUpdater extends IUserMgr{

	/**
	 * @param user un utilisateur de cet univers
	 * @return <code>true</code> si cet user manager autorise l'update de cet utilisateur
	 * @throws Exception une exception explicite si la non possiblité d'update.
	 */
	public boolean isUserUpdatable(IUser user) throws Exception;

	/**
	 * Service en maj des UserMgr.<br>
	 * Supprime l'utilisateur s'il existe.<br>
	 * @param account le cpte de l'user à supprimer
	 * @return le compte supprimé ou <code>null</code> si l'utilisateur n'existe pas.
	 * @throws Exception une exception explicite si la possiblité de maj.
	 */
	public String deleteUser(String account) throws Exception;

	/**
	 * Service en maj des UserMgr.<br>
	 * <br>
	 * Ce service permet de mettre à jour (avec la création si nécessaire) d'un acteur de code donné.<br>
	 * <br>
	 * @param account account code de l'acteur de code à metre à jour.
	 * @param digestPwd mot de passe.
	 * @param nomActeur nom de la personne.
	 * @param prenomActeur prenom de la personne.
	 * @param emailActeur Mel de la personne.
	 * @param isAdmin le super admin.
	 * @return <code>true</code> si l'acteur a été correctement mis à jour et <code>false</code> si l'acteur à été crée.
	 * @throws Exception une exception explicite si la possiblité de maj.
	 */
	public boolean updateUser(String account, String digestPwd, String nomActeur, String prenomActeur, String emailActeur, boolean isAdmin) throws Exception;

}
