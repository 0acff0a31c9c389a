package eu.velvevo.commons.user;

import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IUser.EUserType;

import java.util.Iterator;

/**
 * Gestionnaire d'utilisateurs qui sait les énumérer, obtenu par IUserMgr.getAdapted(IUsersBrowser.class).
 */
public interface IUsersBrowser {

  /**
   * @param pUserType les utilisateurs ou les groupes seulement, tous si null.
   * @param pAccountFilter expression régulière que doit vérifier le compte, aucun filtre si null.
   * @param pWithAnonymous inclure l'utilisateur anonyme.
   * @param pSuperAdmin les super administrateurs seulement (true), les autres seulement (false), tous si null.
   */
  Iterator<IUser> listUsers(EUserType pUserType, String pAccountFilter, boolean pWithAnonymous, Boolean pSuperAdmin) throws Exception;
}
