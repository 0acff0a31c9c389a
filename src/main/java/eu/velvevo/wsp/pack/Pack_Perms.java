package eu.velvevo.wsp.pack;

import com.velvevo.m.co.user.IUser;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions sur les packs (modèles de wsp) installés dans le dépôt.
 */
public interface Pack_Perms {

  /** Lister les packs installés. */
  static final IPermission list_wspPacks = PermissionMgr.GLOBAL.getOrCreate("list.wspPacks", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** Télécharger un pack. */
  static final IPermission dowload_wspPack = PermissionMgr.GLOBAL.getOrCreate("download.wspPack", list_wspPacks, IUser.PERM_APPLY_ON);

  /** Installer un pack. */
  static final IPermission install_wspPack = PermissionMgr.GLOBAL.getOrCreate("install.wspPack", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** Désinstaller un pack. */
  static final IPermission uninstall_wspPack = PermissionMgr.GLOBAL.getOrCreate("uninstall.wspPack", install_wspPack, IUser.PERM_APPLY_ON);

  /** Utiliser les packs (liste des types de wsp pour créer un wsp). */
  static final IPermission use_packs = PermissionMgr.GLOBAL.getOrCreate("use.packs", Root_Perms.use, IUser.PERM_APPLY_ON);

}
