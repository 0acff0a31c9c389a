/*
 * Filters search rows by whether their source node's uri is an external item uri. A row is kept
 * when that answer equals the expected match value. The expression has no parameters, so init
 * returns the instance as is. match wraps the incoming row iterator in a filter whose predicate is
 * the filter itself.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.wsp.src.search.exp.ItemExternals;

import eu.velvevo.fw.util.collections.Predicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.Iterator;

/**
 * Filtre les items externes du workspace (uris "/~ext").
 */
public class ItemExternalsExecExp extends ExecutableExpBase {

  public ItemExternalsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  @Override
  public boolean isMatchable() throws Exception {
    // Rows are filtered one by one through match.
    return true;
  }

  public ISearchExecutableExp init(ItemExternals pExp, ISearchExecutor.IMakeExecutableExpContext pContext) {
    return this;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> match(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    // setPredicateAsSelf makes the iterator test each row with the match method of
    // ItemExternalsFilterIt.
    return new ItemExternalsFilterIt(pIt, matchValue()).setPredicateAsSelf();
  }

  public class ItemExternalsFilterIt extends PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal> implements Predicate<ISearchResultRow.ISearchResultRowInternal> {
    protected boolean fResultAttempted;

    public ItemExternalsFilterIt(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, boolean pResultAttempted) {
      super(pIt);
      this.fResultAttempted = pResultAttempted;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pRow) {
      try {
        // With fResultAttempted true only external uris are kept; with false only the others.
        return WspSrcUtil.isExternalUri(pRow.getSrcNode().getSrcUri()) == fResultAttempted;
      }
      catch (Exception e) {
        // Predicate.match cannot declare checked exceptions, so they leave wrapped in
        // TunneledException.
        throw new TunneledException(e);
      }
    }
  }
}
