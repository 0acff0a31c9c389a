package com.velvevo.src.feature.fields;

import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * Collecteur de champs : porte une liste de clés de données demandées et reçoit leurs valeurs des
 * fournisseurs ({@link IFieldsProviderAspect}). Les clés sont les chaînes déclarées par
 * {@link FieldsCollectorBuilder#declareDataKey(String)} et se comparent par ==.
 * <br>Ses membres sont ceux de {@link IDatasCollector}, dont il est la forme attendue par les
 * sources.
 */
public interface IFieldsCollector extends IDatasCollector {

  /**
   * Place le parcours des clés avant la première clé.
   */
  public void startIterate();

  /**
   * @return la clé suivante du parcours, null à la fin.
   */
  public String nextDataKey();

  /**
   * @return la clé suivante du parcours dont la valeur n'a pas encore été fournie, null à la fin.
   */
  public String nextUnfilledDataKey();

  /**
   * @return la valeur fournie pour la clé, null si elle ne l'a pas été.
   */
  public Object getData(String pDataKey);

  /**
   * Fournit la valeur d'une clé demandée.
   */
  public void setData(String pDataKey, Object pValue);

  /**
   * Oublie les valeurs fournies (les clés demandées restent), pour collecter sur une autre source.
   */
  public void resetDatas();
}
