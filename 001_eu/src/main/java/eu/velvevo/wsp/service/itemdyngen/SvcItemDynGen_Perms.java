package eu.velvevo.wsp.service.itemdyngen;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions du service itemDynGen (génération dynamique d'un item).
 */
public interface SvcItemDynGen_Perms {

  /** Obtenir la génération dynamique d'un item. */
  static final IPermission Get = PermissionMgr.GLOBAL.getOrCreate("dialog.itemDynGen#Get", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Générer avec un skin désigné par son chemin. */
  static final IPermission Get_customSkinPath = PermissionMgr.GLOBAL.getOrCreate("dialog.itemDynGen#Get_customSkinPath", Get, ISrcNode.PERM_APPLY_ON);

  /** Lister les skins d'un item. */
  static final IPermission GetSkins = PermissionMgr.GLOBAL.getOrCreate("dialog.itemDynGen#GetSkins", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

}
