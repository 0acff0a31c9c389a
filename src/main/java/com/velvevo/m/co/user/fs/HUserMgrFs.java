/*
 * Manages users stored in the "Acteur" space of a universe, keeping loaded users in a map keyed by
 * account. Lookups first check the map and fall back to xLoadActeur, which loads either the fixed
 * guest user for account "invite" or a WUserFs and caches it. Listing triggers one full reload of
 * account names from storage, then filters and sorts the cached users. Updates reuse an existing
 * user or create and cache a new one, and deletion removes the stored user and its cache entry.
 * The second group of methods adapts the same operations to a simpler user-manager interface.
 */
package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HUserMgrFs implements IWUserMgr {

  IWUnivers fUnivers=null;

  /**
   * Cache of loaded users by account name; only xLoadActeur, hUpdateUser and hDeleteUser change
   * it.
   */
  protected HashMap fActeurs = new HashMap();

  /**
   * Set once the full list has been read from storage; hGetListActeurs uses it to do that read
   * only on its first call.
   */
  private boolean fHaveLoadListFromFile = false;

  public static final String ESPACE_USER = "Acteur";

  public HUserMgrFs(IWUnivers pUnivers) {
    fUnivers = pUnivers;
  }

  /**
   * @see com.velvevo.m.co.user.IWUserMgr#hDeleteUser(String)
   */
  public String hDeleteUser(String pCompte) throws Exception {
      // Loading first ensures the account exists, so deleting an unknown account returns null
      // instead of calling wDelete.
      IWUser user=(WUserFs)hGetUser(pCompte);
      if(user!=null){
          WUserFs.wDelete(fUnivers, pCompte);
          fActeurs.remove(pCompte);
          return pCompte;
      }
      return null;
  }

  /**
   * @see com.velvevo.m.co.user.IWUserMgr#hGetUser(String)
   */
  public IWUser hGetUser(String pCompte) throws Exception {
    // The unsynchronized cache check is a fast path; xLoadActeur checks the map again under the
    // lock before loading.
    IWUser acteur = (IWUser) fActeurs.get(pCompte);
    if (acteur == null) {
      acteur = xLoadActeur(pCompte);
    }
    return acteur;
  }

  /**
   * @see com.velvevo.m.co.user.IWUserMgr#hGetListActeurs()
   */
  public synchronized List hGetListActeurs() throws Exception {
    return hGetListActeurs(null);
  }

  /**
   * @see com.velvevo.m.co.user.IWUserMgr#hGetListActeurs(String)
   */
  public synchronized List hGetListActeurs(String pDroit) throws Exception {
    List resul=null;
    try {
    	
        // The returned list is not used; the listing below is built from fActeurs, filled by the
        // user lookups the reload makes.
        if (!fHaveLoadListFromFile) {
        	hGetListActeursAvecRecharge();
        }
        Iterator iter = fActeurs.values().iterator();
        resul = new ArrayList();
        while (iter.hasNext()) {
          if (pDroit == null)
            resul.add(iter.next());
          else {
            IWUser acteur = (IWUser) iter.next();
            // A null right keeps every user; otherwise only users whose hHasRight result is
            // non-zero are kept.
            if (acteur.hHasRight(pDroit) != 0)
              resul.add(acteur);
          }
        }
        Collections.sort(resul);
      }
    catch (Exception e) {
      // On failure the exception goes to HLogMgr and the partial result is returned, or null if
      // the list was not yet created.
      HLogMgr.hRemoveException(e);
    }
    return resul;
  }

  /**
   * @see com.velvevo.m.co.user.IWUserMgr#hGetListActeursAvecRecharge()
   */
  public synchronized List hGetListActeursAvecRecharge() throws Exception {
  	ArrayList resul = new ArrayList();
	  // Each child name under the "ac" content of the user space is taken as an account name.
	  List nameList = SrcFeaturePaths.findContentByPath(fUnivers.hGetEspace(HUserMgrFs.ESPACE_USER), "ac", false).listChildrenNames(null, 2);
  	for (int i = 0; i < nameList.size(); i++) {
  		String compte=null;
  		try {
  			compte = (String)nameList.get(i);
			resul.add(fUnivers.hGetUser(compte));
		} catch (Exception e) {
    		// A user that fails to load is logged and skipped, so one bad account does not stop
    		// the listing.
    		HLogMgr.hPublishException(e, "Erreur pour obtenir le compte '" + compte + "'.");
		}
  	}
  	// Set even when some accounts failed, so those are not retried on later listings.
  	fHaveLoadListFromFile=true;
  	Collections.sort(resul);
  	return resul;
  }

  /**
   * @see com.velvevo.m.co.user.IWUserMgr#hGetOrCreateUser(String)
   */
  public IWUser hGetOrCreateUser(String pCompte) {
    // Tries the cache, then storage, then creation; errors are only logged, so the result may be
    // null.
    IWUser acteur = (IWUser) fActeurs.get(pCompte);
    try {
      if (acteur == null)
        acteur = xLoadActeur(pCompte);
      if (acteur == null)
        acteur = xCreateActeur(pCompte);
    }
    catch (Exception e) {
      HLogMgr.hPublishException(e, "Erreur lors de la creation de l'acteur " + pCompte);
    }
    return acteur;
  }

  /**
   * @see com.velvevo.m.co.user.IWUserMgr#hUpdateUser(String, String, String, String, String, List, List, List)
   */
  public boolean hUpdateUser(String pCompte, String pPassword, String pNom, String pPrenom, String pEmail, List pRoles, List pAttsCles, List pAttsValeurs)
      throws Exception {
    try {
      IWUser user = hGetUser(pCompte);
      if (user == null) {
        user = xCreateActeur(pCompte);
        if (user != null) {
          ((WUserFs)user).hSet(pCompte, pPassword, pNom, pPrenom, pEmail, pRoles, pAttsCles, pAttsValeurs);
          fActeurs.put(pCompte, user);
        }
        // Returns false for a newly created account and true for an update of an existing one; if
        // creation yields null, nothing is stored and false is still returned.
        return false;
      }
      else {
        ((WUserFs)user).hSet(pCompte, pPassword, pNom, pPrenom, pEmail, pRoles, pAttsCles, pAttsValeurs);
        return true;
      }
    }
    catch (Exception e) {
      // Errors are rethrown after HLogMgr adds a message to them.
      throw (Exception) HLogMgr.hAddMessage(e, "Erreur lors de l'update de l'acteur");
    }
  }

  /*
   * Le gestionnaire vu par les classes de l'univers (IUserUpdater) : les méthodes hXxx ci-dessus.
   */
  public List listAllUsers() throws Exception {
    return hGetListActeurs();
  }

  public IUser getUser(String pCompte) throws Exception {
    return hGetUser(pCompte);
  }

  /** Pas d'utilisateur anonyme : le compte "invite" s'authentifie comme les autres. */
  public IUser getAnonymousUser() throws Exception {
    return null;
  }

  public boolean isUserUpdatable(IUser pUser) throws Exception {
    return pUser instanceof WUserFs;
  }

  public String deleteUser(String pCompte) throws Exception {
    return hDeleteUser(pCompte);
  }

  /** Droits de l'acteur : "admin" pour un super administrateur, aucun sinon ; ses attributs sont gardés. */
  public boolean updateUser(String pCompte, String pPassword, String pNom, String pPrenom, String pEmail, boolean pIsAdmin) throws Exception {
    // pIsAdmin true gives roles ["admin"], false gives null; attribute keys and values are passed
    // as null.
    return hUpdateUser(pCompte, pPassword, pNom, pPrenom, pEmail, pIsAdmin ? Collections.singletonList("admin") : null, null, null);
  }

  protected IWUser xCreateActeur(String pCompte) throws Exception {
    return WUserFs.wCreate(fUnivers, pCompte);
  }

  protected final synchronized IWUser xLoadActeur(String pCompte) throws Exception {
    IWUser acteur = (IWUser) fActeurs.get(pCompte);
    if (acteur == null) {
      // The guest account is never loaded from storage; it is built by WUserInvite.wLoad.
      if("invite".equals(pCompte)){
          acteur = WUserInvite.wLoad(fUnivers);
      }else{
          acteur = WUserFs.wLoad(fUnivers, pCompte);
      }
      if (acteur != null){
        fActeurs.put(pCompte, acteur);
      }else if(fActeurs.size()==0){
    	  HLogMgr.hPublishTrace("Aucun acteur de code '"+pCompte+"' dans l'espace acteur : "+fUnivers.hGetEspace(HUserMgrFs.ESPACE_USER));
      }
    }
    return acteur;

  }
}
