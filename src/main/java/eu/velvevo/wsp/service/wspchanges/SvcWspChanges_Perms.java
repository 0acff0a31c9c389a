package eu.velvevo.wsp.service.wspchanges;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions du service wspChanges.
 */
public interface SvcWspChanges_Perms {

  /** Écouter les changements d'un wsp. */
  static final IPermission listen = PermissionMgr.GLOBAL.getOrCreate("dialog.wspChanges#listen", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

}
