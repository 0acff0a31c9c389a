package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.RegexpUri;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.fw.util.collections.Predicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Cet ISearchExecutableExp est capable d'évaluer une expression {@link RegexpUri}
 */
public class RegexpUriExecExp extends ExecutableExpBase {
     
  /**
   * Pattern taken from the RegexpUri. init must set it before match is used.
   */
  protected Pattern fRegexp = null;

  public RegexpUriExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Récupère le pattern utilisé pendant les recherche uri
   */
  public RegexpUriExecExp init(RegexpUri pExp, ISearchExecutor.IMakeExecutableExpContext pContext) throws Exception {
    fRegexp = pExp.getRegexp();
    return this;
  }

  /**
   * Toujours
   */
  @Override
  public boolean isMatchable() throws Exception {
    return true;
  }

  /**
   * Applique le regex
   */
  @Override
  public Iterator<ISearchResultRowInternal> match(Iterator<ISearchResultRowInternal> pIt, ISearchContextInternal pContext) throws Exception {
    // matchValue() is the expected outcome of the regexp. When it is false, the rows whose uri
    // does not match are the ones kept.
    return new RegexpUriFilterIt(pIt, matchValue()).setPredicateAsSelf();
  }

  /**
   * Filtre les lignes selon que leur uri vérifie ou non la regexp (les lignes sans uri sont exclues)
   */
   public class RegexpUriFilterIt extends PredicateFilterIterator<ISearchResultRowInternal> implements Predicate<ISearchResultRowInternal> {
    
    /**
     * Expected result of the regexp test. A row is kept when the test equals this value.
     */
    protected boolean fResultAttempted;

    public RegexpUriFilterIt(Iterator<ISearchResultRowInternal> pSourceIt, boolean pResultAttempted) {
      super(pSourceIt);
      fResultAttempted = pResultAttempted;
    }
    
    @Override
    public boolean match(ISearchResultRowInternal pRes) {
      String uri = pRes.getRowUri();
      if(uri == null) return false;
      else{
        // matches() tests the whole uri, not a substring. Rows with no uri are dropped whatever
        // fResultAttempted is.
        return fRegexp.matcher(uri).matches() == fResultAttempted;
      }
    }


  }

}
