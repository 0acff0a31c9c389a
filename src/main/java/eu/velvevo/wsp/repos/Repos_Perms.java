/*
 * Declares the repository permissions, each registered in the global PermissionMgr with a name, a
 * parent permission and the kind of object it applies to. Static final fields initialize in
 * textual order, so a parent must be declared above the permissions that use it. A qualified
 * forward reference such as Repos_Perms.x would still compile, but it would read null at that
 * point.
 */
package eu.velvevo.wsp.repos;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import com.velvevo.m.co.user.IUser;
import eu.velvevo.wsp.provider.IWspDefinition;

/**
 * Les permissions pour sécuriser l'accès au repos.
 */
public interface Repos_Perms {

  /**
   * Root of the workspace administration subtree. It has no apply-on target, and create, delete
   * and update hang below it.
   */
  static final IPermission admin_wsp = PermissionMgr.GLOBAL.getOrCreate("admin.wsp", Root_Perms.admin, null);
  
  /** Récupérer un export de toute la config dont les droits utilisateur*/
  static final IPermission exportConfig_wsps = PermissionMgr.GLOBAL.getOrCreate("exportConfig.wsps", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** Accéder en lecture à un wsp*/
  static final IPermission read_wsp = PermissionMgr.GLOBAL.getOrCreate("read.wsp", Root_Perms.read, IWspDefinition.PERM_APPLY_ON);
  
  /**
   * Reload and cache removal apply to source nodes rather than to workspace definitions or users.
   */
  static final IPermission reload_wsp = PermissionMgr.GLOBAL.getOrCreate("reload.wsp", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
  
  static final IPermission remove_cache_wsp = PermissionMgr.GLOBAL.getOrCreate("remove.cache.wsp", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
  
  /**
   * Parent of list.wsps, list.wspsInTrash and read.repos.task.
   */
  static final IPermission use_wsp = PermissionMgr.GLOBAL.getOrCreate("use.wsp", Root_Perms.use, IUser.PERM_APPLY_ON);
  
  static final IPermission read_wspInTrash = PermissionMgr.GLOBAL.getOrCreate("read.wspInTrash", Root_Perms.read, IWspDefinition.PERM_APPLY_ON);
  
  /**
   * Import creation is declared further down as a child of this permission.
   */
  static final IPermission create_wsp = PermissionMgr.GLOBAL.getOrCreate("create.wsp", admin_wsp, IUser.PERM_APPLY_ON);

  /** Delete un wsp*/
  static final IPermission delete_wsp = PermissionMgr.GLOBAL.getOrCreate("delete.wsp", admin_wsp, IWspDefinition.PERM_APPLY_ON);
    
  /** Lister les wsp*/
  static final IPermission list_wsps = PermissionMgr.GLOBAL.getOrCreate("list.wsps", use_wsp, IUser.PERM_APPLY_ON);
  
  /** Mettre à jour localement le contenu d'un wsp*/
  static final IPermission update_wsp = PermissionMgr.GLOBAL.getOrCreate("update.wsp", admin_wsp, IWspDefinition.PERM_APPLY_ON);

  static final IPermission read_repos_task = PermissionMgr.GLOBAL.getOrCreate("read.repos.task", Repos_Perms.use_wsp, IWspDefinition.PERM_APPLY_ON);
  
  /**
   * Groups the trash operations. Permanent deletion and restore are both declared as its children
   * below.
   */
  static final IPermission admin_wspInTrash = PermissionMgr.GLOBAL.getOrCreate("admin.wspInTrash", Repos_Perms.admin_wsp, null);
  
  static final IPermission list_wspsInTrash = PermissionMgr.GLOBAL.getOrCreate("list.wspsInTrash", use_wsp, IUser.PERM_APPLY_ON);
  
  static final IPermission create_wsp_import = PermissionMgr.GLOBAL.getOrCreate("create.wsp.import", create_wsp, IUser.PERM_APPLY_ON);
  
  /** Migrer wsp*/
  static final IPermission migrate_wsp = PermissionMgr.GLOBAL.getOrCreate("migrate.wsp", update_wsp, IWspDefinition.PERM_APPLY_ON);
  
  /** Transfert le wsp dans le master*/
  static final IPermission transferToMaster_wsp_drv = PermissionMgr.GLOBAL.getOrCreate("transferToMaster.wsp.drv", Repos_Perms.update_wsp, IWspDefinition.PERM_APPLY_ON);

  static final IPermission deletePermanently_wspInTrash = PermissionMgr.GLOBAL.getOrCreate("deletePermanently.wspInTrash", admin_wspInTrash, IWspDefinition.PERM_APPLY_ON);
  static final IPermission restore_wspInTrash = PermissionMgr.GLOBAL.getOrCreate("restore.wspInTrash", admin_wspInTrash, IWspDefinition.PERM_APPLY_ON);
  
}
