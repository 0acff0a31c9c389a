/*
 * Declares the permissions that guard the task dialog actions, each obtained from the global
 * permission manager under the name "dialog.tasks#" plus the action. Each one pairs a task-level
 * permission with the scope it applies on. As interface fields they are static and final, set once
 * when the interface is initialized.
 */
package eu.velvevo.wsp.service.wsptask;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.tasks.Task_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.provider.IWspDefinition;

public interface SvcWspTask_Perms {

  // Globals du service base
  IPermission GetTask = PermissionMgr.GLOBAL.getOrCreate("dialog.tasks#GetTask", Task_Perms.read_task, ISrcNode.PERM_APPLY_ON);
  /**
   * Unlike the other actions, this one is scoped to workspace definitions rather than to source
   * nodes.
   */
  IPermission GetMyTasksAtRepos = PermissionMgr.GLOBAL.getOrCreate("dialog.tasks#GetMyTasksAtRepos", Task_Perms.read_task, IWspDefinition.PERM_APPLY_ON);
  // Permission pour la création d'une tache
  IPermission AddTask           = PermissionMgr.GLOBAL.getOrCreate("dialog.tasks#AddTask", Task_Perms.write_task_create, ISrcNode.PERM_APPLY_ON);
  IPermission DeleteTasks       = PermissionMgr.GLOBAL.getOrCreate("dialog.tasks#DeleteTasks", Task_Perms.write_task_delete, ISrcNode.PERM_APPLY_ON);
  IPermission UpdateTask        = PermissionMgr.GLOBAL.getOrCreate("dialog.tasks#UpdateTask", Task_Perms.write_task_update, ISrcNode.PERM_APPLY_ON);



}
