package eu.velvevo.wsp.service.drf;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions du service drf (brouillons).
 */
public interface SvcDrf_Perms {

  /** Valider le brouillon d'un item. */
  static final IPermission Commit = PermissionMgr.GLOBAL.getOrCreate("dialog.drf#Commit", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Abandonner le brouillon d'un item. */
  static final IPermission Revert = PermissionMgr.GLOBAL.getOrCreate("dialog.drf#Revert", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

}
