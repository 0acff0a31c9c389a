/*
 * Declares the permissions that the skin pack dialog checks. Each one is obtained by name from
 * PermissionMgr.GLOBAL with another permission as its base and IUser.PERM_APPLY_ON. Two general
 * ones rest on Root_Perms.admin: install and show. Delete builds on install and download builds on
 * show. Each dialog action then has its own "dialog.skinPack#" permission resting on one of these
 * four.
 */
package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import com.velvevo.m.co.user.IUser;

/**
 * Permissions du service skinPack
 */

public interface SvcSkinPack_Perms {

  /**
   * Base for the Install action and for delete.skinPack.
   */
  public static final IPermission     install_skinPack               = PermissionMgr.GLOBAL.getOrCreate(
      "install.skinPack", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /**
   * Base of the read side: download.skinPack, GetIcon, List and ListSkinClassesForWspType.
   */
  public static final IPermission     show_skinPack                  = PermissionMgr.GLOBAL.getOrCreate(
      "show.skinPack", Root_Perms.admin, IUser.PERM_APPLY_ON);
  public static final IPermission     delete_skinPack               = PermissionMgr.GLOBAL.getOrCreate(
      "delete.skinPack", install_skinPack, IUser.PERM_APPLY_ON);
  /**
   * GetSkin and ListSkinsForSkinClass rest on this like Download does, so fetching a single skin
   * sits with downloading rather than plain viewing.
   */
  public static final IPermission     download_skinPack                  = PermissionMgr.GLOBAL.getOrCreate(
      "download.skinPack", show_skinPack, IUser.PERM_APPLY_ON);
 
 
  /**
   * Permission de base pour l'appel aux services de gestion du svc.
   */
  public static final IPermission     GetIcon                        = PermissionMgr.GLOBAL.getOrCreate(
      "dialog.skinPack#GetIcon", show_skinPack, IUser.PERM_APPLY_ON);
  public static final IPermission     Install                        = PermissionMgr.GLOBAL.getOrCreate(
      "dialog.skinPack#Install", install_skinPack, IUser.PERM_APPLY_ON);
  public static final IPermission     List                           = PermissionMgr.GLOBAL.getOrCreate(
      "dialog.skinPack#List", show_skinPack, IUser.PERM_APPLY_ON);
  public static final IPermission     ListSkinClassesForWspType      = PermissionMgr.GLOBAL.getOrCreate(
      "dialog.skinPack#ListSkinClassesForWspType", show_skinPack, IUser.PERM_APPLY_ON);
  public static final IPermission     Delete                        = PermissionMgr.GLOBAL.getOrCreate(
      "dialog.skinPack#Delete", delete_skinPack, IUser.PERM_APPLY_ON);
  public static final IPermission     Download                        = PermissionMgr.GLOBAL.getOrCreate(
      "dialog.skinPack#Download", download_skinPack, IUser.PERM_APPLY_ON);
  public static final IPermission     GetSkin                        = PermissionMgr.GLOBAL.getOrCreate(
      "dialog.skinPack#GetSkin", download_skinPack, IUser.PERM_APPLY_ON);
  public static final IPermission     ListSkinsForSkinClass                        = PermissionMgr.GLOBAL.getOrCreate(
      "dialog.skinPack#ListSkinsForSkinClass", download_skinPack, IUser.PERM_APPLY_ON);
 
}
