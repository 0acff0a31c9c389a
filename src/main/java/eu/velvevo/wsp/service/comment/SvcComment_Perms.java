package eu.velvevo.wsp.service.comment;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions du service des commentaires.
 */
public interface SvcComment_Perms {
  /** Lister les commentaires d'un node source. */
  static final IPermission List = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#List", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Créer un fil de commentaires. */
  static final IPermission Create = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Create", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Répondre dans un fil. */
  static final IPermission Respond = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Respond", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Fermer ou rouvrir un fil. */
  static final IPermission Close = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Close", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Modifier le commentaire d'un autre utilisateur. */
  static final IPermission Update = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Update", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Modifier ses propres commentaires. */
  static final IPermission Update_AsCurrentUser = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Update_AsCurrentUser", Update, ISrcNode.PERM_APPLY_ON);

  /** Supprimer le commentaire d'un autre utilisateur. */
  static final IPermission Delete = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Delete", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Supprimer ses propres commentaires. */
  static final IPermission Delete_AsCurrentUser = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Delete_AsCurrentUser", Delete, ISrcNode.PERM_APPLY_ON);

}
