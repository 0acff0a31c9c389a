/*
 * Registers three permissions for the server-import dialog in PermissionMgr.GLOBAL, each fetched
 * or created by its dialog key with IUser.PERM_APPLY_ON; listing and checking servers are tied to
 * Root_Perms.use, importing to Repos_Perms.create_wsp_import.
 */
package eu.velvevo.wsp.service.importserver;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import com.velvevo.m.co.user.IUser;
import eu.velvevo.wsp.repos.Repos_Perms;

public interface SvcImportServer_Perms {

  public static final IPermission ListServerWsp = PermissionMgr.GLOBAL.getOrCreate("dialog.importServer#ListServerWsp", Root_Perms.use, IUser.PERM_APPLY_ON);

  public static final IPermission CheckServer = PermissionMgr.GLOBAL.getOrCreate("dialog.importServer#CheckServer", Root_Perms.use, IUser.PERM_APPLY_ON);

  public static final IPermission ImportServerWsp = PermissionMgr.GLOBAL.getOrCreate("dialog.importServer#ImportServerWsp", Repos_Perms.create_wsp_import,
      IUser.PERM_APPLY_ON);

}
