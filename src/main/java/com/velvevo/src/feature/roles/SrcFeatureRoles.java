package com.velvevo.src.feature.roles;

import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;

/**
 * Rôles de l'utilisateur courant sur les nœuds : ceux qu'il hérite, surchargés par le nœud
 * ({@link IRolesCurrentUser}). Un nœud qui ne fournit pas cet aspect ne donne aucun rôle.
 */
public class SrcFeatureRoles {

  /** Rôles de l'utilisateur courant sur le nœud. */
  public static final ISrcAspectDef<IRolesCurrentUser> USERROLES_ASPECT = new SrcAspectDef<IRolesCurrentUser>(IRolesCurrentUser.class).readMeta();

  /** Rôles spécifiés sur le nœud, par compte. */
  public static final ISrcAspectDef<IRolesSpecifier> ROLESSPECIFIER_ASPECT = new SrcAspectDef<IRolesSpecifier>(IRolesSpecifier.class).readMeta()
      .writeProperties();

  /** Points d'extension (et permissions des rôles) qui s'appliquent au nœud. */
  public static final ISrcAspectDef<ExtPoints> EXTPOINTS_ASPECT = new SrcAspectDef<ExtPoints>(ExtPoints.class).readMeta();

  /**
   * @return les rôles de l'utilisateur courant sur le nœud : hérités puis surchargés par le nœud.
   */
  public static RolesSet getRoles(ISrcAspectable pNode) throws Exception {
    IRolesCurrentUser vAspect = pNode.getAspect(USERROLES_ASPECT);
    if (vAspect == null) return new RolesSet();
    RolesSet vInherited = vAspect.getInheritedRoles();
    // overrideRoles is applied to a new RolesSet built from the inherited roles, not to the set
    // returned by getInheritedRoles.
    RolesSet vRoles = vInherited != null ? new RolesSet(vInherited) : new RolesSet();
    vAspect.overrideRoles(vRoles);
    return vRoles;
  }

  /**
   * @return les rôles que l'utilisateur courant hérite sur le nœud.
   */
  public static RolesSet getInheritedRoles(ISrcAspectable pNode) throws Exception {
    IRolesCurrentUser vAspect = pNode.getAspect(USERROLES_ASPECT);
    RolesSet vRoles = vAspect != null ? vAspect.getInheritedRoles() : null;
    // Never returns null: a missing aspect or a null set both give an empty set.
    return vRoles != null ? vRoles : new RolesSet();
  }

  /**
   * @return les rôles hérités sur le nœud tels qu'ils s'appliquent à la modification de ses rôles.
   */
  public static RolesSet getInheritedRolesForEdit(ISrcAspectable pNode) throws Exception {
    IRolesCurrentUser vAspect = pNode.getAspect(USERROLES_ASPECT);
    RolesSet vRoles = vAspect != null ? vAspect.getInheritedRolesForEdit() : null;
    // Never returns null: a missing aspect or a null set both give an empty set.
    return vRoles != null ? vRoles : new RolesSet();
  }

  /**
   * Applique à pSetToUpdate les ajouts et retraits de rôles propres au nœud.
   */
  public static void overrideRoles(ISrcAspectable pNode, RolesSet pSetToUpdate) throws Exception {
    IRolesCurrentUser vAspect = pNode.getAspect(USERROLES_ASPECT);
    // Without the aspect, pSetToUpdate is left unchanged.
    if (vAspect != null) vAspect.overrideRoles(pSetToUpdate);
  }

  /**
   * Vérifie que l'utilisateur courant a la permission sur le nœud : un super administrateur l'a
   * toujours ; sinon ses rôles sur le nœud doivent l'accorder, par les points d'extension du nœud
   * (à défaut, par le gestionnaire global). Un refus l'emporte ; en sécurité renforcée, l'absence de
   * décision vaut refus.
   * @throws ScSecurityError si la permission n'est pas accordée.
   */
  public static void checkPermission(ISrcAspectable pNode, IPermission pPerm) throws Exception {
    IUser vUser = ThreadUser.getUser();
    // A super administrator skips the role lookup entirely. With no thread user, the check goes on
    // with the node's roles alone.
    if (vUser != null && vUser.isSuperAdmin()) return;
    ExtPoints vExtPoints = pNode.getAspect(EXTPOINTS_ASPECT);
    RolesSet vRoles = getRoles(pNode);
    // The node's extension points decide when present, otherwise the global manager does. A null
    // answer means no decision either way.
    Boolean vGranted = vExtPoints != null ? vExtPoints.hasPermission(pPerm, vRoles) : PermissionMgr.GLOBAL.hasPermission(pPerm, vRoles);
    // Only TRUE grants outright and FALSE always refuses. null grants unless enhanced security is
    // on.
    if (vGranted == Boolean.TRUE || (vGranted == null && !ScSecurity.isEnhancedSecurity())) return;
    // The message shows the account, or null when there is no thread user.
    throw new ScSecurityError("Permission '" + pPerm.getName() + "' refusée à '" + (vUser != null ? vUser.getAccount() : null) + "' sur le nœud '" + pNode + "'.");
  }
}
