package eu.velvevo.wsp.service.gen;

import com.velvevo.m.ge.generator.Gen_Perms;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.service.skinpack.SvcSkinPack_Perms;

/**
 * Liste des permissions du service {@link SvcWspGen}.
 *
 */
public interface SvcWspGen_Perms {

  /**
   * Génère le module de destination avec un skin personnalisé.
   */
  IPermission Generate_customSkinPath   = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Generate.customSkinPath",   Node_Perms.read_node,   ISrcNode.PERM_APPLY_ON);

  /**
   * Installe le module de destination comme skinPack.
   */
  IPermission InstallGenAsSkinPack      = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#InstallGenAsSkinPack",      SvcSkinPack_Perms.install_skinPack,   ISrcNode.PERM_APPLY_ON);

  /**
   * Télécharge le service de destination si déjà généré.
   */
  IPermission Download                  = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Download",                  Gen_Perms.read_gen,          ISrcNode.PERM_APPLY_ON);
  /**
   * Télécharge le service de destination si déjà généré depuis un emplacement de publication normalement non autorisé.
   */
  IPermission Download_customDestPath   = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Download.customDestPath",   Gen_Perms.read_gen,          ISrcNode.PERM_APPLY_ON);

  /**
   * Obtient les informations sur le contenu de destination : skins, préférences,...
   */
  IPermission GetGenInfo                = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#GetGenInfo",                Gen_Perms.read_gen,          ISrcNode.PERM_APPLY_ON);
  /**
   * Obtient les informations sur le contenu de destination depuis un emplacement de publication normalement non autorisé.
   */
  IPermission GetGenInfo_customDestPath = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#GetGenInfo.customDestPath", Gen_Perms.read_gen,          ISrcNode.PERM_APPLY_ON);

  /**
   * Génère le module de destination sur les settings par défaut.
   */
  IPermission Generate                  = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Generate",                  Gen_Perms.generate,          ISrcNode.PERM_APPLY_ON);
  /**
   * Génère le module de destination dans un emplacement de publication normalement non autorisé.
   */
  IPermission Generate_customDestPath   = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Generate.customDestPath",   Gen_Perms.generate,          ISrcNode.PERM_APPLY_ON);

  /**
   * Permission d'éditer la liste des "extrasInfos".
   */
  IPermission UpdateExtrasInfos         = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#UpdateExtrasInfos",         Gen_Perms.generate,          ISrcNode.PERM_APPLY_ON);

}
