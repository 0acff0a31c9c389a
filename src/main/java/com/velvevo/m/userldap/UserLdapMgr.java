package com.velvevo.m.userldap;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.m.co.user.fs.UserMgrFs;

import java.text.MessageFormat;
import java.util.Iterator;

import javax.naming.directory.SearchControls;

/**
 * LDAP users sit beside the file-based users of the parent class. The auth mode is set by
 * whichever of wSetDnPattern or the wSetSearch* setters is called last, so configuration order
 * decides it.
 */
public class UserLdapMgr extends UserMgrFs implements IWUserMgr {
  /** Les utilisateurs sont authentifié en testant la connection directement avec son DN (dnPattern) */
  protected static final int AUTHMODE_DN = 1;
  /** Les utilisateurs sont authentifiés en recherchant leur DN (et en vérifiant ensuite si besoin) (searchPattern et BaseNamePattern) */
  protected static final int AUTHMODE_SEARCH = 2;
  
  protected String fContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
  protected String fContextProviderUrl = null;
  protected String fContextSecurityAuth = "simple";

  // Propriétés non utilisées
  protected String fLastNameAttr = "sn"; 
  protected String fFirstNameAttr = "givenName";
  protected String fDisplayNameAttr = "displayName";
  protected String fEmailAttr = "mail";

  /**
   * Direct DN binding stays in effect unless a search setter is called.
   */
  protected int fAuthMode = AUTHMODE_DN;
  
  // Variables pour l'authentification directe
  protected String fDnPattern = null;
  
  // Variables pour l'authentification par recherche de DN
  /** Le pattern de filtre utilisé pour la recherche de l'utilisateur */
  protected MessageFormat fSearchPattern = null;
  /** Le pattern de la base de recherche où est cherché le DN de l'utilisateur. Si null, recherche sur ROOT. */
  protected MessageFormat fSearchBase = null;
  /** Le compte utilisateur utilisé pour se connecter à l'annuaire et effectuer la recherche du DN de l'utilisateur. */
  protected String fSearchPrincipal = null;
  /** Le mode de passe du compte utilisateur utilisé pour se connecter à l'annuaire et effectuer la recherche du DN de l'utilisateur */
  protected String fSearchCredential = null;
  /** Les SearchControls utilisés pour la recherche (portée ONELEVEL par défaut). */
  protected SearchControls fSearchControls = null;
  /** Vérifier ensuite si le DN trouvé à partir de la recherce est correct */
  protected boolean fSearchCheckAuth = true;

  // Variables globales (les temporisations)
  /** Temporisation entre tout les refresh * */
  protected long fRefreshInterval = 1000 * 60 * 60 * 6; // 6h.
  /** Si l'utilisateur possède un mdp valide, le timeout de sa session */
  protected long fUserSessionTimeOut = 1000 * 60 * 2; //2 minutes.
  /** Le nombre maximum d'utilisateurs gardés en mémoire (à partir duquel on commence à nettoyer les utilisateurs inactifs ) */
  protected int fMaxCachedUsers = 5*1000;
  
  public UserLdapMgr(IWUnivers pUnivers) {
    super(pUnivers, false, false);
  }

  @Override
  public synchronized IWUser hGetUser(String pAccount) throws Exception {
    if(!fAllUsersLoaded) xLoadUsers();
    // Accounts already held by the parent, including file users, are returned as they are.
    IWUser vResult = (IWUser)fUsers.get(pAccount);
    if(vResult==null){
      // on vide si on dépasse la taille du cache d'utilisateurs, on supprime les utilisateurs ldap n'ayant pas de mot de passe valide en cache.
      if(fUsers.size() > fMaxCachedUsers){
        // Pruning runs only on a cache miss above fMaxCachedUsers. Only LDAP users without a
        // cached password are dropped, so the size can stay above the limit.
        for (Iterator vIt = fUsers.values().iterator(); vIt.hasNext();) {
          Object vUser = vIt.next();
          if(vUser instanceof UserLdap && ((UserLdap)vUser).fPassword==null)
            vIt.remove();
        }
      }
      // Any account name gets a UserLdap, even one the directory does not know. Its existence is
      // checked only when a password is validated.
      vResult = new UserLdap(pAccount, this);
      fUsers.put(pAccount, vResult);
    }
    return vResult;
  }
  
  @Override
  public boolean hIsUserUpdatable(IWUser pUser) throws Exception {
    // Impossible d'éditer les utilisateurs ldap.
    return (pUser instanceof UserLdap) ? false : super.hIsUserUpdatable(pUser);
  }
  
  //+Loading
  public void wSetEnvContext(String pKey, String pValue){
    // Only these five keys are kept and others are ignored. Principal and credentials serve the
    // search bind, never the user's own bind.
    if(pKey.equals(javax.naming.Context.INITIAL_CONTEXT_FACTORY)){
      fContextFactory = pValue;
    }else if(pKey.equals(javax.naming.Context.PROVIDER_URL)){
      fContextProviderUrl = pValue;
    }else if(pKey.equals(javax.naming.Context.SECURITY_AUTHENTICATION)){
      fContextSecurityAuth = pValue;
    }else if(pKey.equals(javax.naming.Context.SECURITY_PRINCIPAL)){
      // donné ici, c'est le principal utilisé pour la recherche
      fSearchPrincipal = pValue; 
    }else if(pKey.equals(javax.naming.Context.SECURITY_CREDENTIALS)){
      fSearchCredential = pValue;
    }
    //else on ne sait pas trop quoi en faire
  }
  
  /**
   * In milliseconds. A negative value never forces a refresh, so a cached password is kept until
   * the session times out.
   */
  public void wSetRefreshInterval(long pMs){
    fRefreshInterval = pMs;
  }
  
  public void wSetSearchCheckAuth(Boolean pVal){
    fSearchCheckAuth = pVal;
  }

  /**
   * In milliseconds. A negative value disables the session timeout.
   */
  public void wSetUserSessionTimeout(long pMs){
    fUserSessionTimeOut = pMs;
  }

  public void wSetMaxCachedUsers(int pCount){
    fMaxCachedUsers = pCount;
  }
  
  //+AuthentByDn
  public void wSetDnPattern(String pPattern){
    fAuthMode = AUTHMODE_DN;
    fDnPattern = pPattern;
  }
  //-AuthentByDn
  
  //+AuthentBySearch
  public void wSetSearchControls(String pScope){
    fAuthMode = AUTHMODE_SEARCH;
    // The controls are created on the first call and then reused. A null or unknown scope falls
    // back to one level.
    if(fSearchControls == null) fSearchControls = new SearchControls();
    if(pScope == null){
      fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    }else if(pScope.equals("oneLevel")){
      fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    }else if(pScope.equals("subtree")){
      fSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    }else if(pScope.equals("object")){
      fSearchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
    }else{
      fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    }
  }

  public void wSetSearchPattern(String pPattern){
    fAuthMode = AUTHMODE_SEARCH;
    // Parsed with MessageFormat rules, so a literal single quote in the pattern must be doubled.
    fSearchPattern = new MessageFormat(pPattern);
  }
  
  public void wSetSearchBaseName(String pPattern){
    fAuthMode = AUTHMODE_SEARCH;
    fSearchBase = new MessageFormat(pPattern);
  }
  //-AuthentBySearch
  //-Loading
  
}
