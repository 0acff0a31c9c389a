package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.wsp.lifecycle.ILifeCycle;

/**
 * Module de génération standard d'item.<br/>
 *
 * Sans aucun paramètres, créer un item et le sauve dans la bdd.
 */
public interface IHModuleSave extends IHModule {
  /**
   * Cycle de vie propre aux items de ce type ; null : ils suivent celui du workspace (service
   * "lifeCycle").
   */
  public default ILifeCycle getLifeCycle() {
    return null;
  }

  /**
   * Creates and fills the item without saving it and without writing its content.
   */
  IHItem hFillItem(IHItemDef pItemDef, String pResourceName, HStreamHandler pStreamHandler, String pUser) throws Exception;

  /**
   * Crée et remplit l'item puis le sauve dans la transaction fournie.
   */
  IHItem hValidateItem(IHItemDef pItemId, HStreamHandler pStreamHandler, String pUser, int pMode, IHTransaction pTransaction) throws Exception;

  /**
   * Crée l'item, le remplit puis le sauve avec son contenu.
   *
   * @param pTransaction transaction à utiliser ou null pour en créer une.
   */
  IHItem hSaveItem(IHItemDef pItemId, String pResourceName, HStreamHandler pStreamHandler, String pUser, int pMode, IHTransaction pTransaction) throws Exception;

  /**
   * Retire la ressource pResourceName (terminée par '/' pour un dossier) de l'item, puis l'enregistre.
   */
  IHItem hSaveItemRemoveRes(IHItemDef pItemDef, String pResourceName, String pUser, int pMode, IHTransaction pTransaction) throws Exception;

}
