package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions des générateurs, sur l'item source d'une génération ; les services de génération
 * (wspGen, genPropsStored, itemDynGen) rattachent les leurs à celles-ci.
 */
public interface Gen_Perms {

  /** Lire le résultat d'une génération (télécharger, consulter ses informations). */
  static final IPermission read_gen = PermissionMgr.GLOBAL.getOrCreate("read.gen", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  /** Lancer une génération. */
  static final IPermission generate = PermissionMgr.GLOBAL.getOrCreate("generate", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Enregistrer les propriétés de génération d'un item. */
  static final IPermission store_genProps = PermissionMgr.GLOBAL.getOrCreate("store.genProps", generate, ISrcNode.PERM_APPLY_ON);

}
