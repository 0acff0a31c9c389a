package eu.velvevo.commons.security;

/**
 * Permissions racines, sous lesquelles les services déclarent les leurs.
 */
public interface Root_Perms {

  /** Administrer. */
  static final IPermission admin = PermissionMgr.GLOBAL.getOrCreate("admin", null, null);

  /** Utiliser. */
  static final IPermission use = PermissionMgr.GLOBAL.getOrCreate("use", null, null);

  /** Consulter. */
  static final IPermission read = PermissionMgr.GLOBAL.getOrCreate("read", null, null);

}
