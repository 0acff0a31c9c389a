package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Prédicat d'une expression qui sait chercher mais pas filtrer : la recherche est lancée une fois,
 * au premier test, et une ligne est retenue si son uri est parmi celles des lignes trouvées.
 */
public class PredicateFromSearch implements ISearchPredicate {

  protected ISearchExecutableExp fExecExp;

  protected ISearchContextInternal fContext;

  /**
   * Uris des lignes trouvées ; null tant que la recherche n'a pas été lancée.
   */
  protected Set<String> fFoundUris = null;

  public PredicateFromSearch(ISearchExecutableExp pExecExp, ISearchContextInternal pContext) {
    fExecExp = pExecExp;
    fContext = pContext;
  }

  @Override
  public boolean match(ISearchResultRowInternal pRow) throws Exception {
    // The search runs once per predicate instance and its result is reused for every row. Context
    // variables that change later are not seen.
    if (fFoundUris == null) {
      Set<String> vUris = new HashSet<>();
      Iterator<ISearchResultRowInternal> vIt = fExecExp.search(fContext);
      while (vIt.hasNext()) vUris.add(vIt.next().getRowUri());
      // This is assigned only after a complete iteration, so a search that throws leaves it null
      // and the next match runs it again.
      fFoundUris = vUris;
    }
    // Une ligne sans uri n'est jamais retenue.
    return pRow.getRowUri() != null && fFoundUris.contains(pRow.getRowUri());
  }
}
