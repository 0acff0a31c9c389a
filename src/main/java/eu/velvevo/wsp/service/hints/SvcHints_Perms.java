package eu.velvevo.wsp.service.hints;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions du service Hints
 */
public interface SvcHints_Perms {
  /**
   * Permission d'obtenir les conseils pour un node source
   */
  static final IPermission BuildHints = PermissionMgr.GLOBAL.getOrCreate("dialog.hints#BuildHints", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

}
