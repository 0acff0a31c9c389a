package com.velvevo.src.feature.tasks;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions sur les tâches portées par les nœuds, sous lesquelles les services de tâches
 * déclarent les leurs.
 */
public interface Task_Perms {

  /** Consulter les tâches. */
  public static final IPermission read_task = PermissionMgr.GLOBAL.getOrCreate("read.task", Root_Perms.read, ISrcNode.PERM_APPLY_ON);

  /** Créer, modifier, supprimer des tâches. */
  public static final IPermission write_task_create = PermissionMgr.GLOBAL.getOrCreate("write.task.create", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /**
   * Update and delete have their own permissions besides create, so each right can be granted
   * alone.
   */
  public static final IPermission write_task_update = PermissionMgr.GLOBAL.getOrCreate("write.task.update", Root_Perms.use, ISrcNode.PERM_APPLY_ON);

  /**
   * Like create and update, it derives from Root_Perms.use and applies on nodes.
   */
  public static final IPermission write_task_delete = PermissionMgr.GLOBAL.getOrCreate("write.task.delete", Root_Perms.use, ISrcNode.PERM_APPLY_ON);
}
