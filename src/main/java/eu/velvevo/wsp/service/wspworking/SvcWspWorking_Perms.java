package eu.velvevo.wsp.service.wspworking;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions du service wspWorking (qui lit ou écrit quoi dans un wsp).
 */
public interface SvcWspWorking_Perms {

  /** Voir les états de travail sur un noeud. */
  static final IPermission getStates = PermissionMgr.GLOBAL.getOrCreate("dialog.wspWorking#getStates", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Lister les clients connectés à un wsp. */
  static final IPermission list_clients = PermissionMgr.GLOBAL.getOrCreate("dialog.wspWorking#list_clients", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Se déclarer lecteur d'un noeud. */
  static final IPermission setState_reading = PermissionMgr.GLOBAL.getOrCreate("dialog.wspWorking#setState_reading", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Se déclarer rédacteur d'un noeud. */
  static final IPermission setState_writing = PermissionMgr.GLOBAL.getOrCreate("dialog.wspWorking#setState_writing", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

}
