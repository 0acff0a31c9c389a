/*
 * Filters item rows by whether any other item points to them, comparing that answer with the
 * expected match value. match wraps the row iterator in a filter that tests itself. For each item
 * node, the filter brings the item cache's links up to date and then reads the cache's first
 * pointer. Both steps run under the lock of the workspace the cache returns. Nodes that are not
 * items never count as orphans.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.wsp.src.search.exp.ItemOrphan;

import eu.velvevo.fw.util.collections.Predicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.Iterator;

/**
 * Filtre les items orphelins : aucun autre item du workspace ne les pointe.
 */
public class ItemOrphanExecExp extends ExecutableExpBase {

  public ItemOrphanExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  @Override
  public boolean isMatchable() throws Exception {
    return true;
  }

  public ISearchExecutableExp init(ItemOrphan pExp, ISearchExecutor.IMakeExecutableExpContext pContext) {
    return this;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> match(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    return new ItemOrphanFilterIt(pIt, matchValue()).setPredicateAsSelf();
  }

  public class ItemOrphanFilterIt extends PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal> implements Predicate<ISearchResultRow.ISearchResultRowInternal> {
    protected boolean fResultAttempted;

    public ItemOrphanFilterIt(Iterator<ISearchResultRow.ISearchResultRowInternal> pIt, boolean pResultAttempted) {
      super(pIt);
      this.fResultAttempted = pResultAttempted;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pRow) {
      try {
        ISrcNode zNode = pRow.getSrcNode();
        // Only item nodes can be orphans; their pointers are those of their item cache.
        if (!(zNode instanceof WspSrcNodeItem)) return !fResultAttempted;
        XItemCache zCache = ((WspSrcNodeItem) zNode).xGetItemCacheData().getItemCache();
        boolean zOrphan;
        // Updating links and reading the first pointer share one lock, so no other holder of that
        // workspace lock changes the links between the two steps.
        synchronized (zCache.getWsp()) {
          zCache.hLinkIfNeeded();
          // No first pointer means no item points to this one.
          zOrphan = zCache.getFirstPointer() == null;
        }
        return zOrphan == fResultAttempted;
      }
      catch (Exception e) {
        // Checked exceptions are tunneled because Predicate.match cannot declare them.
        throw new TunneledException(e);
      }
    }
  }
}
