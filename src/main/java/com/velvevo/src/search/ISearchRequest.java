package com.velvevo.src.search;

import java.util.List;

/**
 * Requête de recherche : une expression principale, le type de résultat, les colonnes des lignes
 * et un nombre maximal de lignes.
 */
public interface ISearchRequest {

  public enum ResultType {
    /** Une ligne par source sélectionnée. */
    entries,
    /** Une seule ligne, colonne "#count" : le nombre de sources sélectionnées. */
    count
  }

  public ISearchExp getMainExpression();

  public ResultType getResultType();

  /**
   * @return les noms des colonnes, une liste vide s'il n'y en a pas.
   */
  public List<String> getColumnNames();

  /**
   * pIdx indexes getColumnNames(), from 0 to size() - 1.
   */
  public ISearchFunction getColumnFunction(int pIdx);

  /**
   * @return le nombre maximal de lignes, -1 ou 0 pour aucune limite.
   */
  public int getMaxResults();
}
