/*
 * Returns the start item plus only the items that reference it directly. It keeps
 * LinkAscExecExp.search and overrides xAddLinks to walk the start item's incoming pointer list
 * once, without recursion.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkParents;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;

/**
 * Retrouve l'item de départ et les items qui le référencent directement.
 */
public class LinkParentsExecExp extends LinkAscExecExp {

  public LinkParentsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  public LinkParentsExecExp init(LinkParents pExp, ISearchExecutor.IMakeExecutableExpContext pContext) throws Exception {
    this.fStartPath = pExp.getStartPath();
    return this;
  }
  
  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pResults, WspSrcNodeItem pItem, boolean pIsWsp, ISearchContext.ISearchContextInternal pSearchContext) throws Exception {
    XItemCache zItemCache = pItem.xGetItemCacheData().getItemCache();
    synchronized(zItemCache.getWsp()) {
      XItemCache.XLink zPtd = zItemCache.getFirstPointer();
      while(zPtd != null) {
        WspSrcNodeItem zNodeSrc = zPtd.fItem.getSource();
        // Each referrer is added whether or not it is already present, because the set drops
        // duplicates; no referrer is expanded further.
        pResults.add(pIsWsp ? new ResultRowSrcNode(zNodeSrc, pSearchContext) : new ResultRow(zNodeSrc.getSrcUri(), pSearchContext));
        zPtd = zPtd.fNextPointer;
      }
    }
  }
  
}
