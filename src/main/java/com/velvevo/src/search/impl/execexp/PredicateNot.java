/*
 * Wraps another predicate and inverts its answer, so a row is kept exactly when the wrapped
 * predicate rejects it.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;

/**
 * Négation d'un prédicat : retient les lignes qu'il rejette (mode matchFalse).
 */
public class PredicateNot implements ISearchPredicate {

  protected ISearchPredicate fSubPredicate;

  public PredicateNot(ISearchPredicate pSubPredicate) {
    fSubPredicate = pSubPredicate;
  }

  @Override
  public boolean match(ISearchResultRowInternal pRow) throws Exception {
    // Exceptions from the wrapped predicate propagate unchanged, so no row is kept or dropped on
    // failure.
    return !fSubPredicate.match(pRow);
  }
}
