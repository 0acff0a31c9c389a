/*
 * Reads the XML configuration of the LDAP user manager as SAX start elements. The root element
 * creates a UserLdapMgr and registers it with the universe. Each later element applies its
 * attributes to that manager, so the root must be seen before any child element. Empty or absent
 * attributes leave the manager's defaults in place.
 */
package com.velvevo.m.userldap;

import eu.velvevo.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

public class UserLdapMgrLoader extends UniverseSubLoaderBase {
  protected UserLdapMgr fCurrentUserMgr = null;
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    
    // Racine du UserMgr
    if (isRootElt()) {
      // Every later branch writes to this instance.
      fCurrentUserMgr = new UserLdapMgr(fUniverse);
      fUniverse.wSetUserMgr(fCurrentUserMgr);

    // Ajout d'une propriété pour l'EnvContext
    } else if ("envContext" == pLocalName) {
      String vKey = pAttributes.getValue("key");
      String vValue = pAttributes.getValue("value");
      fCurrentUserMgr.wSetEnvContext(vKey, vValue);
    }
      
    // Interval de refresh
    else if ("refreshInterval" == pLocalName) {
      // Seconds are turned into milliseconds: second="21600" gives 21600000 ms, the 6 h default. A
      // non-numeric value makes Long.parseLong throw.
      String vValue = pAttributes.getValue("second");
      if (vValue != null && vValue.length() > 0) {
        fCurrentUserMgr.wSetRefreshInterval(Long.parseLong(vValue) * 1000);
      }

    // User session timeout
    } else if ("userSessionTimeOut" == pLocalName) {
      String vValue = pAttributes.getValue("second");
      if (vValue != null && vValue.length() > 0) {
        fCurrentUserMgr.wSetUserSessionTimeout(Long.parseLong(vValue) * 1000);
      }

    // +AuthentByDn
    // Authentification par DN
    } else if ("authByDn" == pLocalName) {
      String vValue = pAttributes.getValue("dnPattern");
      if (vValue != null && vValue.length() > 0) {
        fCurrentUserMgr.wSetDnPattern(vValue);
      }
    // -AuthentByDn  
      
    // +AuthentBySearch
    // Authentification par recherche
    } else if ("authBySearch" == pLocalName) {
      // Each attribute that is present also switches the manager to search mode.
      String vValue = pAttributes.getValue("searchPattern");
      if (vValue != null && vValue.length() > 0) {
        fCurrentUserMgr.wSetSearchPattern(vValue);
      }
      vValue = pAttributes.getValue("baseNamePattern");
      if (vValue != null && vValue.length() > 0) {
        fCurrentUserMgr.wSetSearchBaseName(vValue);
      }
      vValue = pAttributes.getValue("scope");
      if (vValue != null && vValue.length() > 0) {
        fCurrentUserMgr.wSetSearchControls(vValue);
      }
      vValue = pAttributes.getValue("checkAuthOnDnResult");
      if (vValue != null && vValue.length() > 0) {
        // Boolean.valueOf gives true only for "true", in any case.
        fCurrentUserMgr.wSetSearchCheckAuth(Boolean.valueOf(vValue));
      }
    // -AuthentBySearch
    }
    return vResult;
  }


}
