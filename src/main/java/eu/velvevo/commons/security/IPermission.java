package eu.velvevo.commons.security;

/**
 * Une permission, déclarée par {@link PermissionMgr#getOrCreate(String, IPermission, String)}.
 * Accorder ou refuser une permission vaut pour toutes les permissions déclarées sous elle, sauf décision
 * plus précise sur l'une d'elles.
 */
public interface IPermission {

  /** Nom unique dans son gestionnaire, ex : "admin.wsp". */
  String getName();

  /** Permission parente, null pour une permission racine (voir {@link Root_Perms}). */
  IPermission getParent();

  /**
   * Nature de l'objet sur lequel la permission est évaluée (ex : IUser.PERM_APPLY_ON), null si elle
   * ne dépend d'aucun objet.
   */
  String getApplyOn();
}
