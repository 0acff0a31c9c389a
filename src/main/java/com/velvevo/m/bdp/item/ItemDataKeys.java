package com.velvevo.m.bdp.item;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

/**
 * Base des définitions d'items : les clés des données qu'un item fournit à un collecteur de champs
 * (IFieldsCollector), son uri et celle de son type, et ses identifiants numériques dans les
 * référentiels qui en attribuent.
 */
public abstract class ItemDataKeys {

  /**
   * Each key is declared through FieldsCollectorBuilder while ItemDataKeys is initialised.
   */
  public static final String DATAKEY_TITLE = FieldsCollectorBuilder.declareDataKey("itTi");
  public static final String DATAKEY_ITEMSTATUS = FieldsCollectorBuilder.declareDataKey("itSt");
  public static final String DATAKEY_ITEMSGN = FieldsCollectorBuilder.declareDataKey("itSgn");
  public static final String DATAKEY_ITEMOBJECT = FieldsCollectorBuilder.declareDataKey("itItemObject");
  /** Le modèle d'édition de l'item (module xul de son type). */
  public static final String DATAKEY_UIMODEL = FieldsCollectorBuilder.declareDataKey("itModel");
  /** Le package d'édition de l'item (module xul de son type). */
  public static final String DATAKEY_UIPACK = FieldsCollectorBuilder.declareDataKey("itPack");

  /** Identifiant de l'item, IHItemDef.ID_NULL s'il n'en a pas. */
  public int fId = IHItemDef.ID_NULL;

  /** Identifiant du type de l'item, IHItemDef.ID_NULL s'il n'en a pas. */
  public int fIdSs = IHItemDef.ID_NULL;

  /**
   * Uri de l'item dans son workspace.
   */
  public abstract String getUri();

  /**
   * Uri du type de l'item (sa feuille de stockage).
   */
  public abstract String getUriSs();

  /**
   * fId is public and may be assigned directly: this returns the last value set, ID_NULL by
   * default.
   */
  public int hGetId() {
    return fId;
  }

  public int hGetIdSs() {
    return fIdSs;
  }
}
