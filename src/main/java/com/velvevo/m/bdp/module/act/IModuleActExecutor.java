package com.velvevo.m.bdp.module.act;

import com.velvevo.m.bdp.item.IHItemDef;

/**
 * Module d'un type d'item qui exécute l'acte porté par un item de ce type (ex : la tâche que le
 * planificateur réveille à sa date).
 */
public interface IModuleActExecutor {

  /**
   * Exécute l'acte de l'item pItemDef.
   */
  public void executeAct(IHItemDef pItemDef, Object... pOptions);
}
