package com.velvevo.src.search;

import java.util.Collection;

/**
 * Fonction évaluée dans le contexte d'exécution d'une requête : valeur d'un critère ou d'une
 * colonne du résultat.
 */
public interface ISearchFunction {

  public Object evaluate(ISearchContext.ISearchContextInternal pContext) throws Exception;

  /**
   * Ajoute à pDataKeys les clés des données de ligne que l'évaluation lit.
   */
  public void listDataToProvide(Collection<String> pDataKeys) throws Exception;
}
