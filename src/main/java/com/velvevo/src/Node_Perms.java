package com.velvevo.src;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions portant sur les nœuds sources.
 */
public interface Node_Perms {

  /** Lire un nœud. */
  static final IPermission read_node = PermissionMgr.GLOBAL.getOrCreate("read.node", Root_Perms.read, ISrcNode.PERM_APPLY_ON);

  /** Configurer, en administrateur, les rôles attribués sur un nœud. */
  static final IPermission admin_node_configRoles_byAdmin = PermissionMgr.GLOBAL.getOrCreate("admin.node.configRoles.byAdmin", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
}
