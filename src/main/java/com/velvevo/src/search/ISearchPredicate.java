package com.velvevo.src.search;

import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;

/**
 * Test d'une ligne de résultat, ligne par ligne : forme d'une expression exécutable compilée en
 * mode match ou matchFalse, quand on n'a pas d'itérateur de lignes à filtrer.
 */
public interface ISearchPredicate {

  /**
   * @return true si la ligne est retenue.
   */
  public boolean match(ISearchResultRowInternal pRow) throws Exception;
}
