package eu.velvevo.wsp.service.adminwsp;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions du service adminWsp.
 */
public interface SvcAdminWsp_Perms {

  /** Voir la définition d'un wsp dans la liste. */
  static final IPermission List_WspDef = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#List_WspDef", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Voir la définition d'un wsp de la corbeille. */
  static final IPermission ListTrash_WspDef = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#ListTrash_WspDef", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);

  /** Voir les rôles spécifiés sur un wsp. */
  static final IPermission List_SpecifiedRoles = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#List_SpecifiedRoles", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);

}
