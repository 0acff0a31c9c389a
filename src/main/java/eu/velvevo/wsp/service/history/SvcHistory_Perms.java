package eu.velvevo.wsp.service.history;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions du service history (historique et corbeille d'un wsp).
 */
public interface SvcHistory_Perms {

  /** Lister la corbeille. */
  static final IPermission ListTrashedNodes = PermissionMgr.GLOBAL.getOrCreate("dialog.history#ListTrashedNodes", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Lister l'historique d'un noeud. */
  static final IPermission ListHistoryNodes = PermissionMgr.GLOBAL.getOrCreate("dialog.history#ListHistoryNodes", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Restaurer un noeud de la corbeille. */
  static final IPermission RestoreFromTrash = PermissionMgr.GLOBAL.getOrCreate("dialog.history#RestoreFromTrash", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Restaurer une version de l'historique. */
  static final IPermission RestoreFromHistory = PermissionMgr.GLOBAL.getOrCreate("dialog.history#RestoreFromHistory", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Supprimer définitivement de la corbeille. */
  static final IPermission DeletePermanentlyFromTrash = PermissionMgr.GLOBAL.getOrCreate("dialog.history#DeletePermanentlyFromTrash", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);

  /** Supprimer définitivement de l'historique. */
  static final IPermission DeletePermanentlyFromHistory = PermissionMgr.GLOBAL.getOrCreate("dialog.history#DeletePermanentlyFromHistory", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);

}
