package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions des générateurs, parentes de celles des services de génération.
 */
public interface Gen_Perms {

  /** Consulter une génération (infos, téléchargement). */
  static final IPermission read_gen = PermissionMgr.GLOBAL.getOrCreate("read.gen", Root_Perms.read, ISrcNode.PERM_APPLY_ON);

  /** Lancer une génération. */
  static final IPermission generate = PermissionMgr.GLOBAL.getOrCreate("generate", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /** Enregistrer les propriétés de génération. */
  static final IPermission store_genProps = PermissionMgr.GLOBAL.getOrCreate("store.genProps", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

}
