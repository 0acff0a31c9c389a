package eu.velvevo.wsp.service.itemdyngen;

import com.velvevo.m.ge.generator.Gen_Perms;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions du service itemDynGen (génération dynamique d'un item).
 */
public interface SvcItemDynGen_Perms {

  /** Obtenir la génération dynamique d'un item. */
  static final IPermission Get = PermissionMgr.GLOBAL.getOrCreate("dialog.itemDynGen#Get", Gen_Perms.read_gen, ISrcNode.PERM_APPLY_ON);

  /** Générer avec un skin désigné par son chemin. */
  static final IPermission Get_customSkinPath = PermissionMgr.GLOBAL.getOrCreate("dialog.itemDynGen#Get_customSkinPath", Get, ISrcNode.PERM_APPLY_ON);

  /** Lister les skins d'un item. */
  static final IPermission GetSkins = PermissionMgr.GLOBAL.getOrCreate("dialog.itemDynGen#GetSkins", Gen_Perms.read_gen, ISrcNode.PERM_APPLY_ON);

}
