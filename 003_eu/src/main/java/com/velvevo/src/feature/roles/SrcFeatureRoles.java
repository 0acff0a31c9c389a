package com.velvevo.src.feature.roles;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;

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
    return vRoles != null ? vRoles : new RolesSet();
  }

  /**
   * @return les rôles hérités sur le nœud tels qu'ils s'appliquent à la modification de ses rôles.
   */
  public static RolesSet getInheritedRolesForEdit(ISrcAspectable pNode) throws Exception {
    IRolesCurrentUser vAspect = pNode.getAspect(USERROLES_ASPECT);
    RolesSet vRoles = vAspect != null ? vAspect.getInheritedRolesForEdit() : null;
    return vRoles != null ? vRoles : new RolesSet();
  }

  /**
   * Applique à pSetToUpdate les ajouts et retraits de rôles propres au nœud.
   */
  public static void overrideRoles(ISrcAspectable pNode, RolesSet pSetToUpdate) throws Exception {
    IRolesCurrentUser vAspect = pNode.getAspect(USERROLES_ASPECT);
    if (vAspect != null) vAspect.overrideRoles(pSetToUpdate);
  }
}
