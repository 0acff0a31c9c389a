/*
 * Declares the global permission for each admin pack dialog action. Each one is obtained through
 * PermissionMgr.GLOBAL.getOrCreate with a key of the form "dialog.adminPack#<action>", an entry
 * from Pack_Perms, and IUser.PERM_APPLY_ON.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import com.velvevo.m.co.user.IUser;
import eu.velvevo.wsp.pack.Pack_Perms;

public interface SvcAdminPack_Perms {
  public static final IPermission DownloadPack  =        PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#DownloadPack",     Pack_Perms.dowload_wspPack, IUser.PERM_APPLY_ON);
  public static final IPermission ListPacks       =      PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#ListPacks",        Pack_Perms.list_wspPacks, IUser.PERM_APPLY_ON);
  /**
   * InfoPack uses the same Pack_Perms entry as ListPacks (list_wspPacks) rather than an entry of
   * its own.
   */
  public static final IPermission InfoPack        =      PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#InfoPack",         Pack_Perms.list_wspPacks, IUser.PERM_APPLY_ON);
  public static final IPermission InstallPack     =      PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#InstallPack",      Pack_Perms.install_wspPack, IUser.PERM_APPLY_ON);
  /**
   * ListWspTypesDef is tied to use_packs, not to any of the install, uninstall, download or list
   * entries.
   */
  public static final IPermission ListWspTypesDef =      PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#ListWspTypesDef",  Pack_Perms.use_packs, IUser.PERM_APPLY_ON);
  public static final IPermission UninstallPack   =      PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#UninstallPack",    Pack_Perms.uninstall_wspPack, IUser.PERM_APPLY_ON);
}
