package com.velvevo.src.search;

import java.util.Collection;

/**
 * Fonction évaluée dans le contexte d'exécution d'une requête : valeur d'un critère ou d'une
 * colonne du résultat.
 */
public interface ISearchFunction {

  /**
   * The function is evaluated against the context's current row. A cost hint of 0 lets the caller
   * keep the value; otherwise it must be called for each row.
   */
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) throws Exception;

  /**
   * Ajoute à pDataKeys les clés des données de ligne que l'évaluation lit.
   */
  public void listDataToProvide(Collection<String> pDataKeys) throws Exception;

  /**
   * Indice du coût de l'évaluation : 0 pour une valeur constante, qu'une expression compilée peut
   * garder une fois évaluée ; positif si la valeur dépend du contexte ou de la ligne et doit être
   * évaluée à chaque fois.
   */
  public int getCostFuncHint();
}
