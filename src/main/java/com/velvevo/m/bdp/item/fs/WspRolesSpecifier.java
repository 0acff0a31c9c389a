/*
 * Holds the roles a node grants and denies per account, and computes the current thread user's
 * roles. The file is parsed once into fRoles and then used from memory; setters change only that
 * copy, and nothing is persisted until saveRolesSpecif runs. getInheritedRoles gives the universe
 * roles (granted minus refused). overrideRoles then adds the node's allows for the user and
 * removes its denies.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.roles.IRolesSpecifier;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

/**
 * Rôles spécifiés sur un noeud d'un workspace, par compte, et rôles de l'utilisateur courant sur ce noeud : ceux qu'il
 * a dans l'univers (accordés moins refusés), auxquels le noeud ajoute les rôles qu'il accorde au compte et retire
 * ceux qu'il lui refuse. Les rôles spécifiés sont rangés dans les données privées du workspace, un fichier de
 * propriétés par noeud (/roles&lt;uri du noeud&gt;.properties) : clés "&lt;compte&gt;.allow" et "&lt;compte&gt;.deny", rôles
 * séparés par des virgules.
 */
public class WspRolesSpecifier implements IRolesSpecifier, IRolesCurrentUser {

  protected final HWorkspaceFs fWsp;

  protected final String fSrcUri;

  /**
   * Null until the first access. Once loaded it is never reread, so this instance does not see
   * later file changes made elsewhere.
   */
  protected Properties fRoles = null;

  public WspRolesSpecifier(HWorkspaceFs pWsp, String pSrcUri) {
    fWsp = pWsp;
    fSrcUri = pSrcUri;
  }

  public Iterable<String> getDeclaredUsers() throws Exception {
    LinkedHashSet<String> vAccounts = new LinkedHashSet<String>();
    // The account is the key up to its last dot, so "jo.smith.allow" gives "jo.smith". The set
    // lists an account holding both keys once.
    for (String vKey : xRoles().stringPropertyNames()) vAccounts.add(vKey.substring(0, vKey.lastIndexOf('.')));
    return vAccounts;
  }

  public Collection<String> getAllowedRoles(String pAccount) throws Exception {
    return xGet(pAccount + ".allow");
  }

  public Collection<String> getDeniedRoles(String pAccount) throws Exception {
    return xGet(pAccount + ".deny");
  }

  public void setAllowedRoles(String pAccount, Collection<String> pRoles) throws Exception {
    xSet(pAccount + ".allow", pRoles);
  }

  public void setDeniedRoles(String pAccount, Collection<String> pRoles) throws Exception {
    xSet(pAccount + ".deny", pRoles);
  }

  public void saveRolesSpecif() throws Exception {
    // Nothing was loaded or changed, so there is nothing to write.
    if (fRoles == null) return;
    synchronized (fWsp) {
      ISrcNode vFile = xFile();
      if (vFile.getContentStatus() == 0) vFile.createAsFile();
      try (OutputStream vOut = vFile.newOutputStream(false)) {
        fRoles.store(vOut, null);
      }
    }
  }

  public void overrideRoles(RolesSet pSetToUpdate) {
    IUser vUser = ThreadUser.getUser();
    // With no thread user the set is left unchanged.
    if (vUser == null) return;
    try {
      pSetToUpdate.addAll(getAllowedRoles(vUser.getAccount()));
      // Denials apply after grants, so a role both allowed and denied on this node is removed.
      pSetToUpdate.removeAll(getDeniedRoles(vUser.getAccount()));
    } catch (Exception e) {
      // A read failure is logged rather than thrown; the caller keeps whatever the set holds.
      LogMgr.publishException(e, "Echec à la lecture des rôles du noeud '%s' du workspace '%s'.", fSrcUri, fWsp.hGetCodeWorkspace());
    }
  }

  public RolesSet getInheritedRoles() {
    RolesSet vRoles = new RolesSet();
    IUser vUser = ThreadUser.getUser();
    // A user not adaptable to IUserRolable gets an empty set, as does no user at all.
    IUserRolable vRolable = vUser != null ? (IUserRolable) vUser.getAdapted(IUserRolable.class) : null;
    if (vRolable != null) {
      if (vRolable.getGrantedRoles() != null) vRoles.addAll(vRolable.getGrantedRoles());
      if (vRolable.getRefusedRoles() != null) vRoles.removeAll(vRolable.getRefusedRoles());
    }
    return vRoles;
  }

  public RolesSet getInheritedRolesForEdit() {
    return getInheritedRoles();
  }

  protected ISrcNode xFile() throws Exception {
    return (ISrcNode) fWsp.getPrivateDataFolder("/roles" + fSrcUri + ".properties");
  }

  protected Properties xRoles() throws Exception {
    if (fRoles == null) {
      synchronized (fWsp) {
        // Checked again inside the lock so threads racing on the first access parse the file once
        // and share one Properties.
        if (fRoles == null) {
          Properties vRoles = new Properties();
          ISrcNode vFile = xFile();
          if (vFile.getContentStatus() == 1) {
            try (InputStream vIn = vFile.newInputStream(false)) {
              vRoles.load(vIn);
            }
          }
          fRoles = vRoles;
        }
      }
    }
    return fRoles;
  }

  protected List<String> xGet(String pKey) throws Exception {
    String vRoles = xRoles().getProperty(pKey);
    // A missing or empty value gives a new ArrayList; otherwise the list is the fixed-size
    // Arrays.asList view over the split names.
    return vRoles == null || vRoles.isEmpty() ? new ArrayList<String>() : Arrays.asList(vRoles.split(","));
  }

  protected void xSet(String pKey, Collection<String> pRoles) throws Exception {
    // An empty collection removes the key. Once both keys are gone the account disappears from
    // getDeclaredUsers.
    if (pRoles.isEmpty()) xRoles().remove(pKey);
    else xRoles().setProperty(pKey, String.join(",", pRoles));
  }
}
