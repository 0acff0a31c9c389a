package eu.velvevo.wsp.service.assets;

import com.velvevo.m.co.user.IUser;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions du service assets.
 */
public interface SvcAssets_Perms {

  /** Déployer les ressources de tous les packs. */
  static final IPermission DeployAllPacks = PermissionMgr.GLOBAL.getOrCreate("dialog.assets#DeployAllPacks", Root_Perms.admin, IUser.PERM_APPLY_ON);

}
