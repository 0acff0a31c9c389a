/*
 * Collects the start item and, transitively, every item that references it, by walking each item's
 * list of incoming pointers. search resolves the start path through the workspace aspect, seeds a
 * sorted set with the start row, and calls xAddLinks, which recurses on each newly added referrer.
 * The set orders the output by COMPARATOR_RESULTROW and refuses revisits, so reference cycles
 * terminate. Rows hold the node when the source server is a workspace source, and only its URI
 * otherwise.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkAsc;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Retrouve l'item de départ et, récursivement, tous les items qui le référencent.
 */
public class LinkAscExecExp extends ExecutableExpBase {

  protected ISearchFunction fStartPath = ImmutableFunc.EMPTYSTRING;
  
  public LinkAscExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  public LinkAscExecExp init(LinkAsc pExp, ISearchExecutor.IMakeExecutableExpContext pContext) throws Exception {
    this.fStartPath = pExp.getStartPath();
    return this;
  }
  
  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(final ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    SortedSet<ISearchResultRow.ISearchResultRowInternal> zResults = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(ISearchResultRow.COMPARATOR_RESULTROW);
    String zStartPath = this.fStartPath.evaluate(pSearchContext).toString();
    ISrcServer zSrcFrom = pSearchContext.getSrcFrom();
    boolean zIsWsp = zSrcFrom instanceof IWspSrc;
    IWspSrc zSrcStart = zSrcFrom.getAspect(WspSrcNodeItem.WORKSPACE_ASPECT_TYPE).findNodeByUri(zStartPath);
    // The start row goes in first, so a referrer chain that leads back to the start finds it
    // present and does not expand it again.
    zResults.add(zIsWsp ? new ResultRowSrcNode(zSrcStart, pSearchContext) : new ResultRow(zStartPath, pSearchContext));
    // Only plain items are expanded; a resource or any other node yields just the start row.
    if(zSrcStart instanceof WspSrcNodeItem && !(zSrcStart instanceof WspSrcNodeRes)) {
      this.xAddLinks(zResults, (WspSrcNodeItem)zSrcStart, zIsWsp, pSearchContext);
    }
    return zResults.iterator();
  }

  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pResults, WspSrcNodeItem pItem, boolean pIsWsp, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    XItemCache zItemCache = pItem.xGetItemCacheData().getItemCache();
    // The pointer list is walked under the workspace's monitor; recursive calls re-enter the same
    // monitor, which Java permits.
    synchronized(zItemCache.getWsp()) {
      XItemCache.XLink zPtd = zItemCache.getFirstPointer();
      while(zPtd != null) {
        WspSrcNodeItem zNodeSrc = zPtd.fItem.getSource();
        // add returns false for a row already present, and only new rows are expanded; with A and
        // B referencing each other, the walk stops after one round.
        if(pResults.add(pIsWsp ? new ResultRowSrcNode(zNodeSrc, pSearchContext) : new ResultRow(zNodeSrc.getSrcUri(), pSearchContext))) {
          this.xAddLinks(pResults, zNodeSrc, pIsWsp, pSearchContext);
        }
        zPtd = zPtd.fNextPointer;
      }
    }
  }
  
}
