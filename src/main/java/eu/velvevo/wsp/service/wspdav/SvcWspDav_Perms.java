package eu.velvevo.wsp.service.wspdav;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions du service wspDav (accès WebDAV aux wsps).
 */
public interface SvcWspDav_Perms {

  /** Lire un noeud. */
  static final IPermission GET = PermissionMgr.GLOBAL.getOrCreate("dialog.wspDav#GET", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Écrire un noeud. */
  static final IPermission PUT = PermissionMgr.GLOBAL.getOrCreate("dialog.wspDav#PUT", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Créer un espace. */
  static final IPermission MKCOL_space = PermissionMgr.GLOBAL.getOrCreate("dialog.wspDav#MKCOL_space", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Créer un item dossier. */
  static final IPermission MKCOL_item = PermissionMgr.GLOBAL.getOrCreate("dialog.wspDav#MKCOL_item", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Supprimer un noeud. */
  static final IPermission REMOVE = PermissionMgr.GLOBAL.getOrCreate("dialog.wspDav#REMOVE", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

}
