/*
 * Checks one directory account's password against an LDAP server and caches a password that once
 * succeeded, so later checks can skip the server. Timeouts, the auth mode, patterns and connection
 * settings are read from the owning UserLdapMgr on each call. hValidPassword uses fLastUse and
 * fLastRefresh to decide whether the cache still holds. If not, it calls xCheckUserByDn or
 * xCheckUserBySearch, which set fPassword only after a successful bind or search, and then
 * compares the supplied password to fPassword.
 */
package com.velvevo.m.userldap;

import com.velvevo.m.co.user.IWUser;

import eu.velvevo.fw.log.LogMgr;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

public class UserLdap implements IWUser{
  protected String fDisplayName = null;
  protected String fLastName = null;
  protected String fFirstName = null;
  protected String fAccount = null;
  protected String fEmail = null;
  
  /**
   * Last password the server accepted, or null when nothing is cached; the manager evicts only
   * users whose value here is null.
   */
  protected String fPassword;
  protected long fLastRefresh;
  protected long fLastUse;
  
  protected UserLdapMgr fMgr = null;

  
  /**
   * Both timestamps start at creation and fPassword starts null, so the first call always contacts
   * the server.
   */
  protected UserLdap(String pAccount, UserLdapMgr pMgr) {
    fAccount = pAccount;
    fLastRefresh = fLastUse = System.currentTimeMillis();
    fMgr = pMgr;
  }
  //+IWUser
  @Override
  public int compareTo(Object pObject) {
    int vResult = 0;
    if (pObject instanceof IWUser) {
      IWUser vActeur = (IWUser) pObject;
      // Ordering ignores case, and objects that are not IWUser give 0.
      vResult = hGetAccount().compareToIgnoreCase(vActeur.hGetAccount());
    }
    return vResult;
  }
  
  @Override
  public boolean equals(Object pObject) {
    boolean vResult = false;
    if (pObject instanceof IWUser) {
      IWUser vActeur = (IWUser) pObject;
      // Unlike compareTo, this comparison is case-sensitive.
      vResult = hGetAccount().equals(vActeur.hGetAccount());
    }
    return vResult;
  }

  @Override
  public final String hGetAccount() {
    return fAccount;
  }
  
  @Override
  public final String hGetAttribute(String pNomAttribute) throws Exception {
    return null;
  }

  @Override
  public final String hGetEmail() {
    return fEmail;
  }
  @Override

  public final String hGetNom() {
    return fLastName;
  }

  @Override
  public final String hGetPrenom() {
    return fFirstName;
  }
  
  @Override
  public final String hGetPrenomNom() {
    // Built once and kept: first name F and last name L give "F L", and an empty first name gives
    // just L.
    if(fDisplayName==null){
      String vPrenom = hGetPrenom();
      if(vPrenom != null && !vPrenom.equals("")) {
        fDisplayName = vPrenom+" "+hGetNom();
      } else {
        fDisplayName = hGetNom();
      }
    }
    return fDisplayName;
  }

  @Override
  public final List hGetRights() throws Exception {
    return Collections.EMPTY_LIST;
  }
  
  @Override
  public int hHasRight(String pRole) throws Exception {
    return 0;
  }

  @Override
  public void hLog(String pEvenement) throws Exception {
  }
  //-IWUser
  
  /**
   * Vérifie que le mot de passe est valide. Si vrai, le mdp est stocké et il ne sera vérifié que régulièrement et uniquement si le serveur à réellement
   * été contacté.
   */
  @Override
  public boolean hValidPassword(String pPassword) throws Exception{
    long vCurrTime = System.currentTimeMillis();
    // The previous use time is saved before being overwritten, so the timeout is measured from the
    // prior call.
    long vLastUse = fLastUse;
    fLastUse = vCurrTime;
    
    // Gestion du timeout et de l'interval de refresh
    if(fPassword!=null){
      // Si le mdp est stocké, controle du timeout
      // Note si sessionTimeOut négatif, alors pas de timeout.
      if(fMgr.fUserSessionTimeOut >=0 && vLastUse + fMgr.fUserSessionTimeOut < vCurrTime){
        fPassword =null;
        
      // Vérification de l'expiration de l'interval de refresh
      // Note si refresh négatif, alors pas d'expiration.
      } else if(fMgr.fRefreshInterval >= 0 && fLastRefresh + fMgr.fRefreshInterval < vCurrTime){
        fPassword =null;
      }
    }
    
    if(fPassword == null){
      // The refresh time is reset before the server is contacted, so a failed check also restarts
      // the interval.
      fLastRefresh = vCurrTime;
      // Authentification par DN direct
      if(fMgr.fAuthMode == UserLdapMgr.AUTHMODE_DN){
        xCheckUserByDn(pPassword);
        
      // Authentification par recherche de DN
      }else 
        xCheckUserBySearch(pPassword);
    }

    if(fPassword != null){
      // A cached password that differs fails without contacting the server, and clearing it sends
      // the next call to the server.
      if(fPassword.equals(pPassword)){
        return true;
      }
      fPassword = null;
    }
    return false;
  }
  
  /**
   * Binds as the DN made by replacing "{0}" in fDnPattern with the escaped account: pattern
   * "uid={0},ou=people" and account "a,b" give "uid=a\,b,ou=people". A rejected bind leaves
   * fPassword null, and other failures are rethrown through LogMgr.addMessage.
   */
  protected void xCheckUserByDn(String pPassword) throws Exception{
    fPassword = null;
    // Un mot de passe vide provoquerait une connexion anonyme acceptée par le serveur
    if (pPassword == null || pPassword.length() == 0) return;
    
    int vIdxUser = fMgr.fDnPattern.indexOf("{0}");
    String vDn = fMgr.fDnPattern.substring(0, vIdxUser) + xEscapeDnValue(fAccount) + fMgr.fDnPattern.substring(vIdxUser+3);
    Hashtable vEnvContext =  new Hashtable();
    vEnvContext.put(Context.INITIAL_CONTEXT_FACTORY, fMgr.fContextFactory);
    vEnvContext.put(Context.PROVIDER_URL, fMgr.fContextProviderUrl);
    vEnvContext.put(Context.SECURITY_AUTHENTICATION, fMgr.fContextSecurityAuth);
    vEnvContext.put(Context.SECURITY_PRINCIPAL, vDn);
    vEnvContext.put(Context.SECURITY_CREDENTIALS, pPassword.getBytes());
    try {
      InitialDirContext vCtx = new InitialDirContext(vEnvContext);
      // Reached only if the constructor bound without error; the context is only a bind test.
      fPassword = pPassword;
      vCtx.close();
    } catch (AuthenticationException e) {
    } catch (Exception e) {
      throw (Exception) LogMgr.addMessage(e, "Echec à la connection LDAP.");
    }
  }
  
  /**
   * Builds the filter from fSearchPattern with {0} as the account and {1} as the password, both
   * filter-escaped, and searches under fSearchBase or the root. With fSearchCheckAuth off, any
   * match accepts the password; otherwise the first match is bound with it.
   */
  protected void xCheckUserBySearch(String pPassword) throws Exception{
    fPassword = null;
    try {
      Hashtable vEnvContext = new Hashtable();
      Object[] vParams = {xEscapeDnValue(fAccount), xEscapeDnValue(pPassword)};
      Object[] vFilterParams = {xEscapeFilterValue(fAccount), xEscapeFilterValue(pPassword)};
      String vSearch = fMgr.fSearchPattern.format(vFilterParams);
      String vBaseName = fMgr.fSearchBase!=null ? fMgr.fSearchBase.format(vParams): "";
      vEnvContext.put(Context.INITIAL_CONTEXT_FACTORY, fMgr.fContextFactory);
      vEnvContext.put(Context.PROVIDER_URL, fMgr.fContextProviderUrl);
      vEnvContext.put(Context.SECURITY_AUTHENTICATION, fMgr.fContextSecurityAuth);
      if (fMgr.fSearchPrincipal != null && fMgr.fSearchPrincipal.length() > 0) {
        vEnvContext.put(Context.SECURITY_PRINCIPAL, fMgr.fSearchPrincipal);
        if (fMgr.fSearchCredential != null && fMgr.fSearchCredential.length() > 0) {
          vEnvContext.put(Context.SECURITY_CREDENTIALS, fMgr.fSearchCredential);
        }
      }
      InitialLdapContext vCtx = new InitialLdapContext(vEnvContext, null);
      try {
        NamingEnumeration vRes = vCtx.search(vBaseName, vSearch, fMgr.fSearchControls);
        if(vRes != null){
          try {
            if (vRes.hasMore()) {
              if (fMgr.fSearchCheckAuth) {
                SearchResult vSearchResult = (SearchResult)vRes.next();
                String vUserDn = vSearchResult.getName();
                // The result name is relative to the search base, so the base is appended to form
                // the full DN.
                if (vBaseName != null && vBaseName.length() > 0) vUserDn += "," + vBaseName;
                // Un mot de passe vide provoquerait une connexion anonyme acceptée par le serveur
                if (pPassword == null || pPassword.length() == 0) return;
                vCtx.addToEnvironment(Context.SECURITY_PRINCIPAL, vUserDn);
                vCtx.addToEnvironment(Context.SECURITY_CREDENTIALS, pPassword.getBytes());
                try {
                  // Rebinds the same context as the found DN; a rejected bind leaves fPassword
                  // null.
                  vCtx.reconnect(null);
                  fPassword = pPassword;
                } catch (AuthenticationException ae) {
                  //sinon erreur d'identificaion
                }
              } else {
                fPassword = pPassword;
              }
            }
          } finally {
            vRes.close();
          }
        }
      } finally {
        if (vCtx != null) vCtx.close();
      }
    } catch (Exception e) {
      throw (Exception) LogMgr.addMessage(e, "Echec à la connection LDAP.");
    }
  }
  
  /** Echappe une valeur insérée dans un DN LDAP (RFC 4514). */
  private static String xEscapeDnValue(String pValue) {
    return pValue == null ? null : Rdn.escapeValue(pValue);
  }
  
  /** Echappe une valeur insérée dans un filtre de recherche LDAP (RFC 4515). */
  protected static String xEscapeFilterValue(String pValue) {
    // Each special character becomes a backslash and two hex digits, e.g. "a*(b" becomes
    // "a\2a\28b"; characters are handled one at a time, so an added backslash is not escaped
    // again.
    if (pValue == null) return null;
    StringBuilder vBuf = new StringBuilder(pValue.length());
    for (int i = 0; i < pValue.length(); i++) {
      char vChar = pValue.charAt(i);
      switch (vChar) {
        case '\\': vBuf.append("\\5c"); break;
        case '*': vBuf.append("\\2a"); break;
        case '(': vBuf.append("\\28"); break;
        case ')': vBuf.append("\\29"); break;
        case '\0': vBuf.append("\\00"); break;
        default: vBuf.append(vChar);
      }
    }
    return vBuf.toString();
  }
  
}
